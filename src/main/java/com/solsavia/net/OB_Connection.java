/*
 * Base for clients that talk to a server over one OB_BufferedStream. The constructors only store
 * settings; createConnection opens the socket and runs a version handshake. A request is built by
 * prepareDictionary, then addDictionaryPair for each pair, then sendBuffer. readResult reads a
 * reply, dispatching on its header token to fill the shared results dictionary and key count,
 * which resultValueForKey reads back. Failures surface as SQLException carrying an error code and
 * its getErrorMessage text, and close resets the stream and flag so the object can connect again.
 */
package com.solsavia.net;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * This class implements the generic Open Base Connection class.
 */

public abstract class OB_Connection {

  /**
   * Sent as ISO-8859-1 bytes during the handshake.
   */
  public final static String COM_VERSION="2.0";

  /**
   * Codes 20 to 23 become the SQLException vendor code, and getErrorMessage maps them to text.
   */
  protected static final int ERR_COM_VERSION=20;
  protected static final int ERR_SERVER_NOT_FOUND=ERR_COM_VERSION+1;
  protected static final int ERR_COMMUNICATION=ERR_SERVER_NOT_FOUND+1;
  protected static final int ERR_CLOSE=ERR_COMMUNICATION+1;


  // initial capacity of the results dictionary
  protected static final int RESULTS_DICT_CAPACITY = 10;

  protected String _serverType; // name of the server to connect
  protected OB_BufferedStream _bufferedStream; // class to manage the socket connection


  protected static final int DEFAULT_INPUT_SIZE = 1024;
  protected static final int DEFAULT_OUTPUT_SIZE = 512;

  protected  StringBuffer _header;
  protected Hashtable _resultsDict;
  protected int _numberOfKeys;
  /**
   * Stays -1 until createConnection records a port.
   */
  protected int _portNumber=-1;
  protected int _inputBufferedSize;
  protected int _outputBufferedSize;
  protected boolean _isConnected;
  protected String _host;

  protected OB_Connection(String p_serverHost,String p_serverType) {
    this(p_serverHost,p_serverType,DEFAULT_INPUT_SIZE, DEFAULT_OUTPUT_SIZE);
  }


  protected OB_Connection(String p_serverHost,String p_serverType, int p_inputBufferSize, int p_outputBufferSize) {
    _host=p_serverHost;
    _serverType=p_serverType;
    _inputBufferedSize=p_inputBufferSize;
    _outputBufferedSize=p_outputBufferSize;
    _resultsDict=new Hashtable(RESULTS_DICT_CAPACITY);
    _header = new StringBuffer (32);
  }


  protected void createConnection(int p_portNumber) throws SQLException {
     createConnection(getHost(),p_portNumber);
  }

  /**
   * Closing first replaces any earlier stream; the port is recorded even if connecting then fails.
   */
  protected void createConnection(String p_host,int p_portNumber) throws SQLException {
      _portNumber=p_portNumber;
      close();
      try {
          _bufferedStream = new OB_BufferedStream(p_portNumber, p_host, _inputBufferedSize,_outputBufferedSize);
          _isConnected=true;
      }
      catch (IOException e) {
          throw new SQLException(getErrorMessage(ERR_SERVER_NOT_FOUND), "08006", ERR_SERVER_NOT_FOUND);
      }
      try {
          processCommunicationVersion();
      }
      catch (SQLException e) {
          // the version was not agreed: the socket is closed and the connection is not connected
          close();
          throw e;
      }
  }


  /**
   * Messages name _serverType, and the connection failure also names the host; unknown codes get a
   * generic text.
   */
  protected String getErrorMessage(int errorType) {
    String errorMessage;
    switch (errorType) {
       case ERR_COM_VERSION:
         errorMessage="The communication version protocol is not supported/recognized by the "+_serverType;
         break;
       case ERR_SERVER_NOT_FOUND:
         errorMessage="Can not connect to the "+_serverType+" at '"+_host+"'";
         break;
       case ERR_COMMUNICATION:
         errorMessage="There is a communication problem with the "+_serverType;
         break;
       case ERR_CLOSE:
         errorMessage="Problem while closing the connection with the "+_serverType;
         break;
       default:
         errorMessage="Unknown error.";
         break;
    }
    return errorMessage;
  }


  /**
   * Does nothing when no stream is open. The finally block clears the stream and flag even if
   * closing throws, so a failed close still leaves the object disconnected.
   */
  public void close() throws SQLException {
      if (_bufferedStream!=null) {
          try {
              _bufferedStream.close();
          }
          catch (IOException e) {
             throw new SQLException(getErrorMessage(ERR_CLOSE), "08006", ERR_CLOSE);
          }
          finally {
            _bufferedStream=null;
            _isConnected=false;
          }
     }
  }



  // prepare a new record to call a method
  protected void prepareDictionary() throws IOException {
      // Key and value tokens must follow, and nothing leaves the buffer until sendBuffer.
      _bufferedStream.writeToken("|dict|");
  }

  protected void addDictionaryPair(String key,String value) throws IOException {
    _bufferedStream.writeToken(key);
    _bufferedStream.writeToken(value);
  }


  // send this buffer to the server
  protected void sendBuffer() throws IOException {
    _bufferedStream.sendBuffer();
  }


  /**
   * A header starting "|di" reads key/value pairs and one starting "|da" reads a data reply. A
   * null or other header reads nothing more and leaves earlier results in place.
   */
  protected void readResult() throws IOException {
        String header=(String)readToken();
        if (header!=null) {
            if (header.startsWith("|di")) _readDictionary();
            else if (header.startsWith("|da")) _readData();
        }
  }


  protected Object readToken() throws IOException {
        return _bufferedStream.readToken();
  }

  protected Object readTokenBytes() throws IOException {
      return _bufferedStream.readTokenBytes();
 }


// DICTIONARY

  private void _readDictionary() throws IOException {

    Object key;

    // Reads key/value token pairs until a null key (length -1) ends the list, and counts each
    // pair.
    _numberOfKeys=0;
    _resultsDict.clear();
    do {
        key=readToken();
        if (key!=null) {
            //We should have here: Keys=String and Values=Object
            Object value=readToken();
            _resultsDict.put(key,value);
            _numberOfKeys++;
        }
    }
    while (key!=null);

  }

  /**
   * A data reply is action, parameter, binary data and a closing token. A null at any step stops
   * with the count still 0, and the count becomes 3 only when every part arrives.
   */
  protected void _readData() throws IOException {
    _numberOfKeys=0;
    _resultsDict.clear();

    Object value=readToken();
    if (value==null) return;
    _resultsDict.put("action",value);

    value=readToken();
    if (value==null) return;
    _resultsDict.put("parameter",value);

    value=readTokenBytes();
    if (value!=null) {
      _resultsDict.put("data",value);
      readToken(); // final token
      _numberOfKeys=3;
    }

  }

  protected Object resultValueForKey(String key) {
    return _resultsDict.get(key);
  }



  /**
   * Any nonzero byte back counts as accepted. Zero is reported with SQLState 08007, while an I/O
   * error is reported as 08006.
   */
  protected int processCommunicationVersion() throws SQLException {
      int result=0;
      try {
          writeCommunicationVersion();
          result=readCommunicationVersion();
          if (result == 0) throw new SQLException(getErrorMessage(ERR_COM_VERSION), "08007", ERR_COM_VERSION);
      }
      catch (IOException e) {
          throw new SQLException(getErrorMessage(ERR_COM_VERSION), "08006", ERR_COM_VERSION);
      }
      return result;
  }


  /**
   * The handshake uses raw bytes, not tokens: a marker, one length byte, then the version text,
   * flushed at once.
   */
  protected void writeCommunicationVersion() throws IOException {
    byte[] communicationVersion = COM_VERSION.getBytes("ISO8859_1");
    int size = communicationVersion.length;
    _bufferedStream.writeByte((byte)35); //send the '#' char to make the check on the other side
    _bufferedStream.writeByte((byte)size);//send the size of the communication Version
    _bufferedStream.writeBytes(communicationVersion);
    _bufferedStream.flush();
  }

  /**
   * The server's single reply byte is returned sign-extended.
   */
  protected int readCommunicationVersion() throws IOException {
      return _bufferedStream.readByte();
  }

  public String getHost() {
     return _host;
  }

  public int getPortNumber() {
     return _portNumber;
  }

  public boolean isConnected() {
      return _isConnected;
  }

}
