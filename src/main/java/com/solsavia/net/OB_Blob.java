/*
 * Fetches a file's raw bytes from a blob server by key. The constructor connects and agrees the
 * protocol version, and ob_retrieveBinary sends a dictionary request and reads the reply. The
 * bytes stay in a field that resultBinary returns until the next read.
 */
package com.solsavia.net;

import java.io.IOException;
import java.sql.SQLException;

public class OB_Blob extends OB_Connection  {
    
  private byte[] _resultBinary = null;

  public OB_Blob(String p_host, int p_portNumber) throws SQLException {
     this(p_host, p_portNumber, "database blob server");
  }

  public OB_Blob(String p_host, int p_portNumber, String p_serverType) throws SQLException {
     super(p_host, p_serverType,32768, 512);
     createConnection(p_portNumber);
  }


  /**
   * Reads the data reply in the base class's token order but keeps the binary part in
   * _resultBinary, not the dictionary. The field is cleared first, so a reply that ends early
   * leaves null.
   */
  protected void _readData() throws IOException {
    _resultBinary=null;

    Object action=readToken();
    if (action==null) return;

    Object value=readToken();
    if (value==null) return;


    _resultBinary=(byte[])readTokenBytes();
    if (_resultBinary!=null) {
      readToken(); // final token
      _numberOfKeys=3;
    }

  }

  protected void readBinaryResult() throws IOException {
     // Reads the rest as a data reply whatever this header says.
     readToken(); // dummy token don't care about
     _readData();
  }


   protected byte[] ob_retrieveBinary(String p_fileKey) throws SQLException {
     try {
        prepareDictionary();
        addDictionaryPair("action","call_getFile");
        addDictionaryPair("fileKey", p_fileKey);
        sendBuffer();
        readBinaryResult();
    }
    catch (IOException e) {
       throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return  _resultBinary;
  }

  public byte[] resultBinary(){
    return _resultBinary;
  }


}
