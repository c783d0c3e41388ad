package com.solsavia.jdbc;

import com.solsavia.net.OB_Database;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 *  This class is the BLOB object class.
 *
 */
public class ObBlob implements Blob
{
   /**
    * The pointer to the blob data.
    */
   protected String _pointer = null;
   
   /**
    * The databaseConnection which contains the connection to the database,
    * and the methods for interfacing with the Open Base routines.
    */
   protected OB_Database _databaseConnection;
   /**
    * input stream
    */
   protected ByteArrayInputStream _inputStream = null;
   
   /**
    * length of the input stream.
    */
   protected long _lengthOfStream = -1;
   
   /**
    * Constructor
    * @param ptr - the blobs pointer.
    * @param conn - database connection.
    */
   public ObBlob(String ptr, OB_Database conn)
   {
      _pointer                = ptr;
      _databaseConnection     = conn;
   }
   
   /*
    * @return The number of bytes in this Blob.
    */
   public long length() throws SQLException
   {
      // -1 means the data has not been fetched yet. If the fetch returns null, the value stays -1
      // and is returned as the length.
      if(_lengthOfStream == -1)
         getBinaryStream();
         
      return _lengthOfStream;
   }
   
   /*
    * Retrieves all or part of the BLOB value that this Blob object designates 
    * as a byte array.
    * @param pos the ordinal position of the first byte in the BLOB value 
    *   to be extracted; the first byte is at position 1
    * @param length - the number of consecutive bytes to be copied
    * @return a byte array containing up to length consecutive bytes from 
    *   the BLOB value designated by this Blob object, 
    *   starting with the byte at position pos.
    */
   public byte[] getBytes(long pos, int length) throws SQLException
   {
      // Positions are 1-based. Example: a 10-byte blob with pos 4 and length 20 gives a length
      // clipped to 10 - 4 + 1 = 7 bytes.
      long lengthOfStream = length();
      // Make sure the requested length doesn't run past the end of the
      // stream.
      if(length > lengthOfStream - pos + 1)
         length = (int)(lengthOfStream - pos + 1);
      
      byte[] array = new byte[length];
      
      // Skip from the start to the position provided, then read the requested number
      // of bytes.
      _inputStream.reset();
      _inputStream.skip(pos-1);
      // The mark set in getBinaryStream is at offset 0, so the reset below rewinds to the start
      // for the next call.
      _inputStream.read(array,0,length);
      
      // Reset the stream.
      _inputStream.reset();
   
      return array;
   }
   
   /** Retrieves the BLOB designated by this Blob instance as a 
    *  stream.
    *  @return a stream containing the BLOB data.
    */
   public InputStream getBinaryStream() throws SQLException
   {
      if(_inputStream == null)
      {
         // Fetched once and cached. Every caller, and getBytes, share this one stream, so reading
         // from the returned stream moves the shared position.
         byte[] blob = _databaseConnection.ob_retrieveBinary(_pointer);
         if(blob != null)
         {
            _inputStream = new ByteArrayInputStream(blob);
            // The length comes from the byte array, and the mark that follows is placed at offset
            // 0.
            _lengthOfStream = blob.length;
            
            // Set the mark for the reset.
            _inputStream.mark((int)_lengthOfStream);
         }
      }
      
      return _inputStream;
   }
   
   /**
    * Determines the byte position at which the specified byte pattern begins 
    * within the BLOB value that this Blob object represents.
    * @param pattern - the byte array for which to search
    * @param pos - the position at which to begin searching; the first position is 1
    * @return The position at which the pattern appears, else -1.
    */
   public long position(byte[] pattern,long pos) throws SQLException
   {
      long  result = -1;

      // Make sure the pattern doesn't run past the end of the stream.
      
      int lengthOfPattern = pattern.length;

      // The pattern must fit between pos and the end. Example: a 10-byte blob with a 3-byte
      // pattern allows pos 8 (8 + 3 = 11), but pos 9 gives 12 > 11 and throws SQLState 22000.
      if((lengthOfPattern + pos) > (length()+1))
      {
         throw new SQLException("Can not determine the byte position at which the specified byte pattern begins within the BLOB",
            "22000");
      }
      
      // The whole blob is copied out before the search.
      byte[] array = getBytes(1,(int)length());
      
      boolean keepOnGoing;
      // ct is the number of 0-based start offsets at which the pattern still fits. Setting i = ct
      // stops the loop at the first match, and i + 1 turns the offset back into a 1-based
      // position.
      int ct      = (int)_lengthOfStream - lengthOfPattern + 1;
      
      for(int i=(int)pos-1;i < ct;i++)
      {
         keepOnGoing = true;
         for(int j=0;j < lengthOfPattern && keepOnGoing;j++)
            if(pattern[j] != array[i+j])
               keepOnGoing = false;
            
         if(keepOnGoing)
         {
            result = i + 1;
            i = ct;
         }
      }
      return result;
   }
   
   
   /**
    * Determines the byte position in the BLOB value designated by this Blob 
    * object at which pattern begins. The search begins at position start.
    */
   public long position(Blob pattern,long pos) throws SQLException
   {
      // The pattern blob is read in full and searched as bytes.
      byte[] array = pattern.getBytes(1,(int)pattern.length());
      
      return position(array,pos);
   
   }
   
   /** Not supported as the Blob reference is read only.
    */
   public int setBytes(long pos, byte[] bytes) throws SQLException
   { return 0; }
   
   /** Not supported as the Blob reference is read only.
    */
   public int setBytes(long pos, byte[] bytes, int offset, int len) 
      throws SQLException
   { return 0; }
   
   /** Not supported as the Blob reference is read only.
    */
   public OutputStream setBinaryStream(long pos) throws SQLException
   { return null; }
   
   /** Not supported as the Blob reference is read only.
    */
   public void truncate(long len) throws SQLException
   {}

   /** Not supported.
    */
   public void free() throws SQLException
   {}

   /** Not supported.
    */
   public InputStream getBinaryStream(long pos, long length) throws SQLException
   { return null; }
}
