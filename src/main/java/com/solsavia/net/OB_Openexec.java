package com.solsavia.net;

import com.solsavia.util.OB_Tools;

import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

/**
 * This Object give a Openbase Database Engine connection where to do maintenance
 * sql query.
 *        
 * <p>Check also OB_Connection class
 *
 */
public class OB_Openexec extends OB_Connection {

  /**
   * getErrorMessage resolves code 30 here and hands every other code to the parent. A new code
   * equal to one the parent maps would hide the parent's message.
   */
  protected static final int ERR_OPENEXEC_FIND_NS = 30;
    
  /**
    * This constructor create a connection to an openexec socket on
    * the host name or ip address, using port 20221.
    * @param host Contain the openexec host name or host ip address.
    * @exception SQLException
    */
  public OB_Openexec(String host) throws SQLException {
    // The service name goes to the parent before the socket is opened by createConnection.
    super(host, "openexec");
    // The port is fixed at 20221, and no constructor takes another port.
    createConnection(20221);

    // This is logged only after createConnection returns, so a failed connect never produces the
    // line. It goes to the DriverManager log writer only if one is set.
    DriverManager.println("[OB_Openexec] Connected successfully to host: " + host);
  }

  /**
    * Give the error message string to the error code
    * @param errorType Error code to fire the specific message.
    * @return String Return the specific message which correspond with
    * the errorType.
    */
  protected String getErrorMessage(int errorType) {
    String errorMessage;
    
    switch (errorType) {
      case ERR_OPENEXEC_FIND_NS :
        errorMessage = "The openexec can not find the IP address of the name server.";
        break;

      default :
        // Every code not handled here, including ERR_COMMUNICATION used by all requests below, is
        // resolved by the parent.
        errorMessage = super.getErrorMessage(errorType);
        break;
    }

    return errorMessage;
  }

  /**
    * Get the IP address of the name server (openinfo) for the host.
    *  
    * @return String
    * @exception SQLException
    */
  public String getOpenInfoIPAddress() throws SQLException {
    // This stays null only up to the check below, which throws instead of returning null.
    String result = null;

    try {
      // Each request builds the dictionary, sends it and reads the reply before any value is
      // looked up. resultValueForKey is called only after readResult, and every method below keeps
      // this order.
      prepareDictionary();
      addDictionaryPair("action", "locateNameServer");
      addDictionaryPair("hostAddress", getHost());
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("nameServerIPAddress");
      if (result == null) {
        // A missing "nameServerIPAddress" key becomes error 30 with SQLSTATE 08001, so this method
        // never returns null. The throw sits inside the try, but only IOException is caught below,
        // so it reaches the caller unchanged.
        throw new SQLException(getErrorMessage(ERR_OPENEXEC_FIND_NS), "08001", ERR_OPENEXEC_FIND_NS);
      }
    } 
    catch (IOException error) {
      // Any IOException during the exchange becomes ERR_COMMUNICATION with SQLSTATE 08006
      // (connection failure). Only the code reaches the caller, not the original exception. Every
      // request method below maps I/O failure the same way.
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    
    return result;
  }

  /**
    * Get all databases which are interested with a group code.
    * 
    * @param groupCode Group Code
    * @param IP IP Address or null for all
    * @return Vector Vector composed of databases which are interested.
    * @exception SQLException
    */
  public Vector getDatabasesForHost(String groupCode, String IP) throws SQLException {
    String result;
    Vector resultArray = null;

    try {
      prepareDictionary();
      addDictionaryPair("action", "databaseList");
      // Null and the empty string are both treated as "no filter". The key is then left out of the
      // request rather than sent empty.
      if ((groupCode != null) && (!groupCode.equals(""))) {
        addDictionaryPair("groupcode", groupCode);
      }
      // The same rule applies to the address filter: leaving it out asks for all addresses.
      if ((IP != null) && (!IP.equals(""))) {
        addDictionaryPair("ipaddress", IP);
      }
      sendBuffer();
      readResult();
      // The list comes back as one string separated by "|" and is split into a Vector.
      result = (String)resultValueForKey("result");
      if (result != null) {
        resultArray = OB_Tools.getTokens(result, "|");
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    // The result is null when the reply has no "result" key. Callers must tell that apart from an
    // empty list.
    return resultArray;
  }

  /**
    * Get all databases of the host.
    * 
    * @return Vector Vector composed of all databases.
    * @exception SQLException
    */
  public Vector getDatabasesForHost() throws SQLException {
    // Passing null for both arguments omits both filter keys from the request.
    return getDatabasesForHost(null, null);
  }

  /**
    * Start the database on an host.
    * 
    * @param databaseName Contain the name of the database to start.
    * @param password Contain the database password.
    * @param callBack Contain the CallBack socket number.
    * @param callBackHost Contain the name of the callback host.
    * @return boolean true if openexec started the database.
    * @exception SQLException
    * @see getDatabasesForHost
    */
  public boolean startDatabase(String databaseName, String password, String callBack, String callBackHost) throws SQLException {
    String result;
    // The value stays false unless the reply says "succeed".
    boolean isStarting = false;
    
    try {
      prepareDictionary();
      addDictionaryPair("action", "startDatabase");
      addDictionaryPair("databaseName", databaseName);
      addDictionaryPair("password", password);
      addDictionaryPair("callBack", callBack);
      // The key is "callbackHost" with a lower-case b, while the one before is "callBack". Each
      // key name must match what openexec reads, so the spellings are kept as they are.
      addDictionaryPair("callbackHost", callBackHost);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      // Only the exact string "succeed" counts as success. Any other reply, including a missing
      // key, returns false without an exception, so false does not say why the request failed. The
      // same rule holds for every boolean setter below.
      if ((result != null) && result.equals("succeed")) {
        isStarting = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isStarting;
  }

  /**
    * Duplicate a database from another database.
    * 
    * @param databaseName Contain the name of the database to be duplicated.
    * @param duplicatedName Contain the new name of the duplicated database.
    * @param password Contain the actual administrator password.
    * @return boolean true if the new database name has been created successfully.
    * @exception SQLException
    * @see getDatabasesForHost
    */
  public boolean duplicateDatabase(String databaseName, String duplicatedName, String password) throws SQLException {
    String result;
    boolean isDuplicating = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "duplicateDatabase");
      addDictionaryPair("databaseName", databaseName);
      addDictionaryPair("password", password);
      addDictionaryPair("duplicatedName", duplicatedName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if ((result != null) && (result.equals("succeed"))) {
        isDuplicating = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isDuplicating;
  }

  /**
    * Rename a database.
    * 
    * @param databaseName Contain the name of the database to be renamed.
    * @param newName Contain the new database name.
    * @param password Contain the actual administrator password.
    * @return boolean true if the database has been renamed successfully.
    * @exception SQLException
    * @see getDatabasesForHost
    */
  public boolean renameDatabase(String databaseName, String newName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "renameDatabase");
      addDictionaryPair("databaseName", databaseName);
      addDictionaryPair("password", password);
      addDictionaryPair("newName", newName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if ((result != null) && (result.equals("succeed"))) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Move a database into an other host.
    * 
    * @param databaseName Contain the name of the database to be moved.
    * @param sourcePassword Contain the actual administrator password on source host.
    * @param toHostName Contain the name of the host where the database will be move.
    * @param destPassword Contain the actual administrator password on destination host.
    * @return boolean true if the database is moved successfully.
    * @exception SQLException
    * @see getDatabasesForHost
    */
  public boolean moveDatabase(String databaseName, String sourcePassword, String toHostName, String destPassword) throws SQLException {
    String result;
    boolean isMoving = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "moveDatabase");
      addDictionaryPair("databaseName", databaseName);
      addDictionaryPair("sourcePassword", sourcePassword);
      // The destination host goes under "hostName". It is the target of the move, not the host
      // this connection is open to.
      addDictionaryPair("hostName", toHostName);
      addDictionaryPair("destPassword", destPassword);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if ((result != null) && (result.equals("succeed"))) {
        isMoving = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isMoving;
  }

  /**
    * Delete a database.
    * 
    * @param databaseName Contain the name of the database to be deleted.
    * @param password Contain the actual administrator password.
    * @return boolean true if the database is deleted successfully.
    * @exception SQLException
    * @see getDatabasesForHost
    */
  public boolean deleteDatabase(String databaseName, String password) throws SQLException {
    String result;
    boolean isDeleting = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "deleteDatabase");
      addDictionaryPair("databaseName", databaseName);
      addDictionaryPair("password", password);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if ((result != null) && (result.equals("succeed"))) {
        isDeleting = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isDeleting;
  }

  /**
    * Create a new database on an host.
    * 
    * @param databaseName Contain the name of the new database to be created.
    * @param password Contain the administrator password.
    * @return String the new key on success, otherwise the result returned by the openexec.
    * @exception SQLException
    * @see getDatabasesForHost
    */
  public String newDatabase(String databaseName, String password) throws SQLException {
    // This stays null if the reply has no "result" key. In that case null is returned without an
    // exception.
    String result = null;

    try {
      prepareDictionary();
      addDictionaryPair("action", "newDatabase");
      addDictionaryPair("databaseName", databaseName);
      addDictionaryPair("password", password);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      // On "succeed" the returned value is replaced by the "key" entry, which may itself be null
      // if that key is absent. Otherwise the reply text is returned as is, so callers must not
      // treat every non-null result as a key.
      if ((result != null) && (result.equals("succeed"))) {
        result = (String)resultValueForKey("key");
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return result;
  }

  /**
    * Test if a password is correct for an host.
    * 
    * @param password Contain the Openexec's administrator password.
    * @return boolean true if you have succeed.
    * @exception SQLException
    */
  public boolean checkPassword(String password) throws SQLException {
    String result;
    boolean isCorrect = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "checkPassword");
      addDictionaryPair("password", password);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if ((result != null) && (result.equals("succeed"))) {
        isCorrect = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isCorrect;
  }

  /**
    * Change the new password of an host.
    * 
    * @param newPassword Contain the Openexec's new administrator password.
    * @param oldPassword Contain the Openexec's old administrator password.
    * @return boolean true if you have succeed.
    * @exception SQLException
    */
  public boolean setPasswordTo(String newPassword, String oldPassword) throws SQLException {
    String result;
    boolean isSet = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setPasswordTo");
      addDictionaryPair("newPassword", newPassword);
      addDictionaryPair("oldPassword", oldPassword);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if ((result != null) && (result.equals("succeed"))) {
        isSet = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSet;
  }

  /**
    * Get the encoding of a database.
    * 
    * @param databaseName Contain the database name.
    * @return String The database encoding.
    * @exception SQLException
    */
  public String getEncodingForDatabase(String databaseName) throws SQLException {
    String result = null;

    try {
      prepareDictionary();
      addDictionaryPair("action", "getEncoding");
      // The per-database settings actions send the name under "database", while the lifecycle
      // actions above use "databaseName". Each action keeps its own key.
      addDictionaryPair("database", databaseName);
      sendBuffer();
      readResult();
      // The description and encoding getters return the reply as is, or null when the key is
      // missing.
      result = (String)resultValueForKey("result");
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return result;
  }

  /**
    * Set the encoding of a database.
    * 
    * @param encodingName Contain the database encoding name.
    * @param databaseName Contain the database name.
    * @param password Contain the administrator password.
    * @return boolean true if the encoding has been changed.
    * @exception SQLException
    */
  public boolean setEncodingForDatabase(String encodingName, String databaseName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setEncoding");
      addDictionaryPair("database", databaseName);
      addDictionaryPair("password", password);
      addDictionaryPair("encoding", encodingName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null && result.equals("succeed")) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Get if the using database is encrypted.
    * 
    * @param databaseName Contain the database name.
    * @return boolean true if the database is encrypted.
    * @exception SQLException
    */
  public boolean getEncryptionForDatabase(String databaseName) throws SQLException {
    String result;
    boolean isEncrypted = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "getEncryption");
      addDictionaryPair("database", databaseName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      // Only the exact string "YES" means encrypted. "yes", "NO" or a missing key all return
      // false.
      if (result != null && result.equals("YES")) {
        isEncrypted = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isEncrypted;
  }

  /**
    * Set if a database is encrypted.
    * 
    * @param isEncrypted Contain the flag to say if the database will be encrypted.
    * @param password Contain the administrator password.
    * @param databaseName Contain the database name.
    * @return boolean true if the encryption has been changed.
    * @exception SQLException
    */
  public boolean setEncryptionForDatabase(boolean isEncrypted, String databaseName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setEncryption");
      addDictionaryPair("database", databaseName);
      addDictionaryPair("password", password);
      // Sent as "YES"/"NO", the same form getEncryptionForDatabase compares against.
      addDictionaryPair("encryption", (isEncrypted == true ? "YES" : "NO"));
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if ((result != null) && (result.equals("succeed"))) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Get the description of a database.
    * 
    * @param databaseName Contain the database name.
    * @return String the database description.
    * @exception SQLException
    */
  public String getDescriptionForDatabase(String databaseName) throws SQLException {
    String result = null;

    try {
      prepareDictionary();
      addDictionaryPair("action", "getDescription");
      addDictionaryPair("database", databaseName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return result;
  }

  /**
    * Set the description of a database.
    * 
    * @param description Database description.
    * @param password Contain the administrator password.
    * @param databaseName Contain the database name.
    * @return boolean true if the database description has been changed.
    * @exception SQLException
    */
  public boolean setDescriptionForDatabase(String description, String databaseName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setDescription");
      addDictionaryPair("database", databaseName);
      addDictionaryPair("password", password);
      addDictionaryPair("description", description);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null && result.equals("succeed")) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Get the database port number.
    * 
    * @param databaseName Contain the database name.
    * @return int The database port number.
    * @exception SQLException
    */
  public int getPortNumberForDatabase(String databaseName) throws SQLException {
    // 0 is returned when the reply has no "result" key, so 0 also stands for a missing value.
    int portNumber = 0;
    String result;

    try {
      prepareDictionary();
      addDictionaryPair("action", "getPortNumber");
      addDictionaryPair("database", databaseName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null) {
        // A non-numeric reply makes Integer.parseInt throw NumberFormatException. That exception
        // is unchecked and is not turned into an SQLException.
        portNumber = Integer.parseInt(result);
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return portNumber;
  }

  /**
    * Set the port number of a database.
    * 
    * @param portNumber Contain the database port number.
    * @param databaseName Contain the database name.
    * @param password Contain the administrator password.
    * @return boolean true if the port number has been changed.
    * @exception SQLException
    */
  public boolean setPortNumberForDatabase(int portNumber, String databaseName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setPortNumber");
      addDictionaryPair("database", databaseName);
      addDictionaryPair("password", password);
      // The int is sent as decimal text, so port 5432 goes out as "5432".
      addDictionaryPair("portNumber", portNumber + "");
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null && result.equals("succeed")) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Get the notification level of a database.
    * 
    * @param databaseName Contain the database name.
    * @return int the level.
    * @exception SQLException
    */
  public int getNotificationForDatabase(String databaseName) throws SQLException {
    // As with the port number, 0 is returned when "result" is absent. A non-numeric reply throws
    // NumberFormatException out of this method.
    int notify = 0;
    String result;

    try {
      prepareDictionary();
      addDictionaryPair("action", "getNotification");
      addDictionaryPair("database", databaseName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null) {
        notify = Integer.parseInt(result);
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return notify;
  }

  /**
    * Set the notification level of a database.
    * 
    * @param notify Contain the notification level.
    * @param databaseName Contain the database name.
    * @param password Contain the administrator password.
    * @return boolean true if the notification level has been changed.
    * @exception SQLException
    */
  public boolean setNotificationForDatabase(int notify, String databaseName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setNotification");
      addDictionaryPair("database", databaseName);
      addDictionaryPair("password", password);
      // Sent as decimal text, the same way the port number is sent.
      addDictionaryPair("notify", String.valueOf(notify));
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null && result.equals("succeed")) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Get the distributed key for a database.
    * 
    * @param databaseName Contain the database name.
    * @param resultArray Receives the distributed key.
    * resultArray[0] = key, resultArray[1] = multiplier
    * @return boolean true if you have succeed.
    * @exception SQLException
    */
  public boolean getDistributedKeyForDatabase(String databaseName, int resultArray[]) throws SQLException {
    String result;
    boolean isSuccess = false;
    String multiplier;

    try {
      prepareDictionary();
      addDictionaryPair("action", "getDistributedKey");
      addDictionaryPair("database", databaseName);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      multiplier = (String)resultValueForKey("multiplier");
      // Both slots are written only when both keys are present. If the first parse succeeds and
      // the second throws, slot 0 has already been changed while slot 1 has not. resultArray must
      // have at least two elements, or an ArrayIndexOutOfBoundsException follows.
      if (result != null && multiplier != null) {
        resultArray[0] = Integer.parseInt(result);
        resultArray[1] = Integer.parseInt(multiplier);
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Set the distributed key of a database.
    * 
    * @param hostKey Contain the host key.
    * @param multiplier Contain the multiplier.
    * @param databaseName Contain the database name.
    * @param password Contain the administrator password.
    * @return boolean true if the distributed key has been changed.
    * @exception SQLException
    */
  public boolean setDistributedKey(int hostKey, int multiplier, String databaseName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setDistributedKey");
      addDictionaryPair("database", databaseName);
      addDictionaryPair("password", password);
      // Both numbers go out as decimal text under "hostkey" and "multiplier". When read back, the
      // key arrives under "result" rather than "hostkey".
      addDictionaryPair("hostkey", hostKey + "");
      addDictionaryPair("multiplier", multiplier + "");
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null && result.equals("succeed")) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Activate or deactivate autostart for a database.
    * 
    * @param isAutoStart Contain the flag to activate or deactivate the autostart.
    * @param databaseName Contain the database name.
    * @param password Contain the administrator password.
    * @return boolean true if the autostart has been changed.
    * @exception SQLException
    */
  public boolean setAutoStartForDatabase(boolean isAutoStart, String databaseName, String password) throws SQLException {
    String result;
    boolean isSuccess = false;

    try {
      prepareDictionary();
      addDictionaryPair("action", "setAutoStart");
      addDictionaryPair("database", databaseName);
      addDictionaryPair("password", password);
      // Autostart is sent as "1"/"0" under key "yn", not as the "YES"/"NO" form used for
      // encryption.
      addDictionaryPair("yn", (isAutoStart == true ? "1" : "0"));
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null && result.equals("succeed")) {
        isSuccess = true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return isSuccess;
  }

  /**
    * Get the autostart databases list.
    * 
    * @return Vector List of autostarted databases, or null if none was returned.
    * @exception SQLException
    */
  protected Vector autostartArray() throws SQLException {
    // This stays null when the reply carries no list, and isAutostartEnabledForDatabase relies on
    // that null check.
    Vector listOfDatabaseName = null;
    String result;

    try {
      prepareDictionary();
      addDictionaryPair("action", "autostartArray");
      sendBuffer();
      readResult();
      // The list is read from the "autostartArray" key, not "result". Null is returned when that
      // key is absent.
      result = (String)resultValueForKey("autostartArray");
      if (result != null)
        listOfDatabaseName = OB_Tools.getTokens(result, "|");
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return listOfDatabaseName;
  }

  /**
    * Tell you if the autostart is activated to the database.
    * 
    * @param databaseName Contain the database name.
    * @return boolean true if autostart is activated for the database name.
    * @exception SQLException
    */
  public boolean isAutostartEnabledForDatabase(String databaseName) throws SQLException {
    boolean isAutostartEnabled = false;
    // The full list is fetched on each call; there is no per-database query.
    Vector listOfAutoStartedDatabaseName = autostartArray();

    // Vector.contains compares with equals, so the match is exact and case-sensitive against each
    // token. A missing list gives false, not an exception.
    if (listOfAutoStartedDatabaseName != null && listOfAutoStartedDatabaseName.contains(databaseName))
      isAutostartEnabled = true;
    return isAutostartEnabled;
  }
  
  /**
    * Assign a database to a subhost.
    * 
    * @param databaseName Contain the database name.
    * @param password Contain the administrator password.
    * @param hostCode Contain the host code.
    * @return boolean true if the database has been assigned to the host code.
    * @exception SQLException
    */
  public boolean addDatabaseToHostCode(String databaseName, String hostCode, String password) throws SQLException {
    String result;

    try {
      prepareDictionary();
      addDictionaryPair("action", "addDatabaseToHostCode");
      addDictionaryPair("databaseName", databaseName);
      addDictionaryPair("password", password);
      addDictionaryPair("hostCode", hostCode);
      sendBuffer();
      readResult();
      result = (String)resultValueForKey("result");
      if (result != null && result.equals("succeed")) {
        // True is returned straight from inside the try. The single false below covers every other
        // reply.
        return true;
      }
    } 
    catch (IOException error) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    return false;
  }

}
