package com.solsavia.jdbc;

import com.solsavia.net.OB_Database;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

/**
 *  This class is the CLOB object class.
 *  NOT FULLY COMPLIANT.
 *
 */
public class ObClob implements Clob
{
   /**
    * The pointer to the character data.
    */
   protected String _pointer = null;
   
   /**
    * The databaseConnection which contains the connection to the database,
    * and the methods for interfacing with the Open Base routines.
    */
   protected OB_Database _databaseConnection;
   
   /**
    * blob as a string */
   protected String _blobAsString           = null;
   
   /**
    * input stream for character frm the blob.
    */
   protected BufferedReader _inputReader               = null;
   
   /**
    * length of the input stream.
    */
   protected long _lengthOfStream = -1;
   
   /**
    * Constructor 
    * @param ptr pointer to data.
    * @param conn database connection.
    */
   public ObClob(String ptr, OB_Database conn)
   {
      _pointer                = ptr;
      _databaseConnection     = conn;
   }
   
   /*
    * @return The number of characters in this Clob.
    */
   public long length() throws SQLException
   {
      // -1 means the text has not been fetched yet. If getStringFromBlob returns null, the length
      // stays -1.
      if(_lengthOfStream == -1) 
      {
         // first time through.
         getCharacterStream();
      }
      
      return _lengthOfStream;
   }
   
   /*
    * Retrieves all or part of the Clob value that this Clob object 
    * represents as a String.
    * @param pos the ordinal position of the first character in the Clob value 
    *  to be extracted. the first character is at position 1
    * @param length - the number of consecutive characters to be copied
    * @return a String containing up to length consecutive characters from 
    *    the Clob value represented by this Clob object, 
    *    starting with the character at position pos.
    */
   public String getSubString(long pos, int length) throws SQLException
   {
      // Positions are 1-based. Example: 10 characters with pos 4 and length 20 gives a length
      // clipped to 7.
      long lengthOfStream = length();
      
      // Make sure the requested length doesn't run past the end of the
      // stream.
      if(length > lengthOfStream - pos + 1)
         length = (int)(lengthOfStream - pos + 1);
      
      char[] array = new char[length];
      try
      {
         // Skip from the start to the position provided, then read the requested number
         // of characters.
         _inputReader.reset();
         _inputReader.skip(pos-1);
         // The mark was set at the start with a read-ahead limit equal to the whole string, so the
         // reset below can always rewind to character 1.
         _inputReader.read(array,0,length);
         
         // Reset the stream.
         _inputReader.reset();
      }
      catch(IOException e)
      {
         throw new SQLException(e.getMessage(),"22000");
      }
      
      return new String(array);
   }
   
   /*
    * Retrieves the Clob designated by this Clob instance as a stream.
    * @return a Reader containing the Clob data.
    */
   public Reader getCharacterStream() throws SQLException
   {
      // Fetched once. The cached string is also the source for getAsciiStream, and the reader is
      // shared by every caller and by getSubString.
      if(_inputReader == null)
      {
         _blobAsString = _databaseConnection.getStringFromBlob(_pointer);
         if(_blobAsString != null)
         {
            _inputReader = new BufferedReader(new StringReader(_blobAsString));
            
            try
            {
               // The length counts UTF-16 chars, as String.length does.
               _lengthOfStream = _blobAsString.length();
               
               // Set the mark for the reset.
               _inputReader.mark((int)_lengthOfStream);
            }
            catch(Exception e)
            {
               // mark can throw IOException, which is rethrown as SQLState 22000.
               throw new SQLException(e.getMessage(),"22000");
            }
         }
      }
      
      return _inputReader;
   }
   
   /*
    * Retrieves the Clob designated by this Clob instance as a stream.
    * @return a InputStream containing the Clob data.
    */
   public InputStream getAsciiStream() throws SQLException
   {
      InputStream stream = null;
      
      getCharacterStream();
      
      if(_blobAsString != null)
      {
         try
         {
            // A new stream is built on each call, independent of the shared reader. Characters
            // outside ISO-8859-1 are replaced during encoding. When there is no text, null is
            // returned.
            stream = new ByteArrayInputStream(_blobAsString.getBytes("8859_1"));
         }
         catch(UnsupportedEncodingException e)
         {
            throw new SQLException(e.getMessage(),"22000");
         }
      }
      
      return stream;
   }
  
   /*
    * Determines the character position at which the specified substring pattern 
    * begins within the Clob value that this Clob object represents.
    * @param pattern the substring for which to search
    * @param start the position at which to begin searching; the first position is 1
    * @return The position at which the substring appears, else -1.
    */
   public long position(String pattern,long start) throws SQLException
   {
      long  result = -1;
      
      // Make sure the pattern doesn't run past the end of the stream.
      
      int lengthOfPattern = pattern.length();
      
      // Same fit rule as ObBlob: the pattern length plus start may not exceed length() + 1.
      if((lengthOfPattern + start) > (length()+1))
      {
         throw new SQLException("Can not determine the character position at which the specified substring pattern appears within the CLOB",
            "22000");
      }
      else
      {
         // Reads from start to the end, because getSubString clips the requested length. indexOf
         // is 0-based within this substring. Example: start 3 with rest "cdef" and pattern "de"
         // gives index 1, which is reported as position 4.
         String rest = getSubString(start,(int)length());
   
         result = rest.indexOf(pattern);
         if(result != -1)
            result += start;
         else
            result = -1;
      }
      
      return result;
   }
   
   /*
    * Determines the character position at which the specified substring pattern 
    * begins within the Clob value that this Clob object represents.
    * @param pattern the substring for which to search
    * @param start the position at which to begin searching; the first position is 1
    * @return The position at which the substring appears, else -1.
    */
   public long position(Clob pattern,long start) throws SQLException
   {
      // The pattern Clob is read in full and searched as a String.
      String sstring = pattern.getSubString(1,(int)pattern.length());
      return position(sstring,start);
   }
   
   /** Not supported as the Clob reference is read only.
    */
   public int setString(long pos, String str) throws SQLException
   { return 0; }
   
   /** Not supported as the Clob reference is read only.
    */
   public int setString(long pos, String str, int offset, int len) throws SQLException
   { return 0; }
   
   /** Not supported as the Clob reference is read only.
    */
   public OutputStream setAsciiStream(long pos) throws SQLException
   { return null; }
   
   /** Not supported as the Clob reference is read only.
    */
   public Writer setCharacterStream(long pos) throws SQLException
   { return null; }
   
   /** Not supported as the Clob reference is read only.
    */
   public void truncate(long len) throws SQLException
   {}

   /** Not supported.
    */
   public void free() throws SQLException
   {}

   /** Not supported.
    */
   public Reader getCharacterStream(long pos, long length) throws SQLException
   { return null; }
}
