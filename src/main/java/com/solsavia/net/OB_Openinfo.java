package com.solsavia.net;

import com.solsavia.util.OB_Tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A class that manages a connection to the Openbase info server.
 */
public class OB_Openinfo extends OB_Connection {

  // --- Error Constants ---
  /**
   * Error code if the find port number method fails
   */
  protected static final int ERR_OPENINFO_FIND_PN = 10;
  /**
   * Error code if a database can not be found
   */
  protected static final int ERR_DB_NOT_FOUND = 11;

  /**
   * Constructor
   * 
   * @param host
   *            name of host machine
   */
  public OB_Openinfo(String host) throws SQLException {
    // The "openinfo" label goes to the superclass, and the connection opens on the fixed port
    // 20222. Any failure surfaces as SQLException, which createOB_Openinfo catches so it can fall
    // back to openexec.
    super(host, "openinfo");
    createConnection(20222);
    DriverManager.println("[OB_Openinfo] " + "Connected successfully to host: " + host);
  }

  /**
   * Constructor which tries to get the IP address of the host machine. First it
   * tries to connect directly to the openinfo port on the <code>host</code>. If
   * the connection fails, then it tries to find the IP address of the host by
   * asking the openexec server on the <code>host</code>. If this connection
   * also fails, an exception is thrown.
   * 
   * @param host
   *            name of host machine
   * @return the created object
   */
  public static OB_Openinfo createOB_Openinfo(String host) throws SQLException {
    return createOB_Openinfo(host, null);
  }

  /**
   * Constructor which tries to get the IP address of the host machine. First it
   * tries to connect directly to the openinfo port on the <code>host</code>. If
   * the connection fails, then it tries to find the IP address of the host by
   * asking the openexec server on the <code>host</code>. If this connection
   * also fails, an exception is thrown.
   * 
   * @param host
   *            name of host machine
   * @param p_openExec
   *            an existing connecting to openexec. If non-null, it will be used
   *            to find the IP address of the host; otherwise a new connection
   *            will be created to openexec
   * @return the created object
   */
  public static OB_Openinfo createOB_Openinfo(String host, OB_Openexec p_openExec)
      throws SQLException {
    // Get IP address of host machine.
    OB_Openexec openexec;
    OB_Openinfo openInfo = null;
    // A direct connection is tried first, and only its SQLException triggers the openexec lookup.
    // If the retry with the looked-up address also fails, that SQLException reaches the caller.
    try {
      // Create the connection.
      openInfo = new OB_Openinfo(host);
    } catch (SQLException sqle) {
      // If that connection failed, search for the IP address of the host.
      if (p_openExec == null) {
        // A connection opened here belongs to this method and is closed below. A caller-supplied
        // openexec is left open for the caller.
        openexec = new OB_Openexec(host);
      } else {
        openexec = p_openExec;
      }
      String address;
      try {
        // Get the IP address from ob_openxec.
        address = openexec.getOpenInfoIPAddress();
      } finally {
        // Close the connection if this object created it, also when the lookup failed.
        if (p_openExec == null) {
          openexec.close();
        }
      }
      // Try to create the connection again.
      openInfo = new OB_Openinfo(address);
    }
    return openInfo;
  }

  /**
   * Returns an error message for any error associated with an error code. This
   * allows each type of connection to add new error codes and messages.
   * 
   * @param errorType
   *            type of error
   * @return an error message for the error code
   */
  protected String getErrorMessage(int errorType) {
    String errorMessage;
    // Only ERR_OPENINFO_FIND_PN is handled here. Every other code, including ERR_DB_NOT_FOUND,
    // gets the superclass message.
    switch (errorType) {
    case ERR_OPENINFO_FIND_PN:
      errorMessage = "The openinfo server can not find the port number of the database";
      break;
    default:
      errorMessage = super.getErrorMessage(errorType);
    }
    return errorMessage;
  }

  // *************************************************************************
  // *** Methods to get data from Openinfo host. ***
  // *************************************************************************
  /**
   * Returns a dictionary of host information for a host. A Hashtable is returned
   * that has the following keys:
   * <ul>
   * <li>ethernetAddress
   * <li>ipAddress
   * <li>hostName
   * </ul>
   * 
   * @return a dictionary of information for a host or null if no information
   *         was returned.
   */
  public Hashtable getHostInfo() throws SQLException {
    Hashtable dict = null;
    try {
      // Build a dictionary.
      prepareDictionary();
      addDictionaryPair("action", "hostInfo");
      // Every query follows the same order: prepareDictionary, add pairs, sendBuffer, then
      // readResult before any resultValueForKey.
      sendBuffer();
      // Get the result.
      readResult();
      String result = (String) resultValueForKey("result");
      // A null or empty reply yields null rather than an empty table.
      if (result != null && !result.equals("")) {
        Vector array = OB_Tools.getTokens(result, "|");
        String hostName = (String) array.elementAt(0);
        String ethernetAddress = (String) array.elementAt(1);
        String ipAddress = (String) array.elementAt(2);
        dict = new Hashtable(3);
        dict.put("hostName", hostName);
        dict.put("ethernetAddress", ethernetAddress);
        dict.put("ipAddress", ipAddress);
      }
      return dict;
    } catch (IOException e) {
      // An IOException during the exchange becomes SQLState 08006, connection failure, with the
      // superclass message for ERR_COMMUNICATION.
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
  }

  /**
   * Returns a string that indicates if a host on the local network has changed.
   * 
   * @return a string or null
   */
  public String getChangeTimestamp() throws SQLException {
    String result = null;
    try {
      // Build a dictionary.
      prepareDictionary();
      addDictionaryPair("action", "changeTimestamp");
      sendBuffer();
      // Get the result.
      readResult();
      // The value is passed through as sent, and is null when the reply has no "result" key.
      result = (String) resultValueForKey("result");
      return result;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
  }

  /**
   * Returns a dictionary of databases and their states. A Hashtable is returned
   * with the name of the database as the key, and the state of the database as
   * the value.
   * 
   * @return a dictionary of database states for a host or null if no states
   *         were returned.
   */
  public Hashtable getDatabaseStates() throws SQLException {
    Hashtable dict = null;
    try {
      // Build the dictionary.
      prepareDictionary();
      addDictionaryPair("action", "databaseStates");
      sendBuffer();
      // Get the result.
      readResult();
      String result = (String) resultValueForKey("result");
      if (result != null && !result.equals("")) {
        // Tokens are "name:state", e.g. "db1:s1|db2:s2" gives {db1=s1, db2=s2}.
        Vector array = OB_Tools.getTokens(result, "|");
        int size = array.size();
        for (int i = 0; i < size; i++) {
          String aToken = (String) array.elementAt(i);
          // The token is split at the first colon, so the state keeps any further colons. Tokens
          // without a colon are skipped, and if none has one the method returns null. A repeated
          // name keeps its last state.
          int index = aToken.indexOf(":");
          if (index != -1) {
            String databaseName = aToken.substring(0, index);
            String state = aToken.substring(index + 1);
            if (dict == null) {
              dict = new Hashtable(size);
            }
            dict.put(databaseName, state);
          }
        }
      }
      return dict;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
  }

  // *************************************************************************
  // *** Methods to connect directly to a database. ***
  // *************************************************************************
  /**
   * Returns the port number for a database on the same host machine. This allows
   * a connection to be made directly to that database.
   * 
   * @param p_databaseHost
   *            name (or IP address) of host machine
   * @param p_databaseName
   *            name of database to connect to
   * @return the port number of the database
   * @exception SQLException
   *                thrown if the database is not started on the specified host
   *                machine
   */
  public String getPortNumber(String p_databaseHost, String p_databaseName) throws SQLException {
    String result = null;
    try {
      prepareDictionary();
      // This request carries no "action" pair; the server is asked through the findPort and
      // portHost keys.
      addDictionaryPair("findPort", p_databaseName);
      addDictionaryPair("portHost", p_databaseHost);
      sendBuffer();
      readResult();
      result = (String) resultValueForKey("portNumber");
      // A reply without portNumber means the database is not started there. This throws SQLState
      // 08001 with ERR_DB_NOT_FOUND.
      if (result == null) {
        throw new SQLException("Database " + p_databaseName + " not started on " + p_databaseHost
            + ".", "08001", ERR_DB_NOT_FOUND);
      }
      // The port is returned as text, and callers parse it.
      return result;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
  }

  /**
   * Returns the host field that was used by the openbase info server to find a
   * port number. For example, it could be the name of a host machine of a
   * database.
   * 
   * @return a host name or IP address
   */
  public String getPortHostName() {
    // This reads the last reply, so it is meaningful only right after getPortNumber and before
    // another request replaces the result.
    return (String) resultValueForKey("portHostAddress");
  }

  // *************************************************************************
  // *** Methods to list hosts and databases. ***
  // *************************************************************************
  /**
   * Returns a list of ip addresses as Strings, as reported by the openinfo
   * server.
   * 
   * @return a list of ip addresses as Strings, or null if the server returned
   *         no hosts.
   */
  public Vector getHosts() throws SQLException {
    return getHosts(null);
  }

  /**
   * Returns a list of ip addresses as Strings, as reported by the openinfo
   * server.
   * 
   * @param dictOfIP
   *            if non-null, it will be filled with a (IP, Host names) entries
   * @return a list of ip addresses as Strings, or null if the server returned
   *         no hosts.
   */
  public Vector getHosts(Hashtable dictOfIP) throws SQLException {
    Vector resultArray = null;
    try {
      // Build a dictionary.
      prepareDictionary();
      addDictionaryPair("action", "hostList");
      // The host this connection was made to is sent along with the request.
      addDictionaryPair("hostAddress", this.getHost());
      sendBuffer();
      // Get the result.
      readResult();
      String result = (String) resultValueForKey("result");
      if (result != null && !result.equals("")) {
        int index, size;
        Vector array = OB_Tools.getTokens(result, "|");
        size = array.size();
        // From here the result is non-null. A reply whose tokens all lack "@" yields an empty
        // Vector, not null.
        resultArray = new Vector(10);
        for (int i = 0; i < size; i++) {
          String hostName, ip;
          String aToken = (String) array.elementAt(i);
          index = aToken.indexOf("@");
          if (index != -1) {
            hostName = aToken.substring(0, index);
            ip = aToken.substring(index + 1);
            // If a dictionary array is used, then fill it with a
            // (IP, hostName) entry.
            if (dictOfIP != null) {
              // Entries are keyed by IP, so a repeated IP overwrites the earlier host name while
              // the Vector keeps both entries.
              dictOfIP.put(ip, hostName);
            }
            resultArray.addElement(ip);
          }
        }
      }
      return resultArray;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
  }

  /**
   * Returns an array of database names started on the given host machine, as
   * reported by its openexec server.
   * 
   * @param host
   *            name (or IP address) of host machine
   * @return an array of database names started on the host machine.
   */
  public Vector getDatabasesForHost(String host) throws SQLException {
    // Each call opens a temporary openexec connection to the given host and closes it before
    // returning.
    OB_Openexec openexec = new OB_Openexec(host);
    try {
      return openexec.getDatabasesForHost();
    } finally {
      openexec.close();
    }
  }

  // *************************************************************************
  // *** Methods to register a RAD name. ***
  // *************************************************************************
  /**
   * Registers a RAD application name with the host machine. The request sent
   * contains the action <code>register_RADapp</code> together with the
   * application name, the database, the database host, the database login and
   * the IP address of the local machine as login host.
   * 
   * @param name
   *            of RAD application
   * @param database
   *            name of database object is initiallly connected to
   * @param databasehost
   *            host name or IP address of database
   * @param databaselogin
   *            login to connect to the database
   * @return true if the server answered that the registration succeeded;
   *         false otherwise.
   */
  public boolean registerRADname(String name, String database, String databasehost,
      String databaselogin) throws SQLException {
    boolean result = false;
    try {
      prepareDictionary();
      addDictionaryPair("action", "register_RADapp");
      addDictionaryPair("name", name);
      addDictionaryPair("database", database);
      addDictionaryPair("databasehost", databasehost);
      addDictionaryPair("databaselogin", databaselogin);
      addDictionaryPair("loginhost", name);
      // Use the IP address of the local machine as login host.
      String localIPAddress;
      try {
        // If the local host cannot be resolved, an empty string is sent as the login host.
        localIPAddress = InetAddress.getLocalHost().getHostAddress();
      } catch (UnknownHostException e) {
        localIPAddress = "";
      }
      addDictionaryPair("loginhost", localIPAddress);
      sendBuffer();
      // Get the result.
      readResult();
      String value = (String) resultValueForKey("result");
      // Only the exact reply "succeed" counts. A missing or different reply returns false.
      if (value != null && value.equals("succeed")) {
        result = true;
      }
      return result;
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
  }

  // *************************************************************************
  // *** Methods to get and set user preferences. ***
  // *************************************************************************
  /**
   * Returns a Hashtable of preferences. This Hashtable is used to populate the
   * user's preference pane. There are 2 ways of getting the databases, one
   * returns a String that is delimited by marks, and the other returns a Vector
   * of Vectors. <br>
   * The following preferences are returned:
   * <ul>
   * <li>changePreferences - YES or NO if it a user can make modifications to
   * their preferences
   * <li>startDatabases - YES or NO if the non-started local databases should be
   * started
   * <li>loginDisplay - the type of GUI to display, "basic" by default
   * <li>databasesString - a delimited string of database names and hosts
   * <li>databases - Vector of Vectors of database names and hosts
   * </ul>
   * 
   * Missing values are filled in with default settings.
   * 
   * @return a Hashtable of preferences
   */
  public Hashtable getUserPreferences() throws SQLException {
    try {
      prepareDictionary();
      addDictionaryPair("action", "get_userpreferences");
      addDictionaryPair("key", "*");
      sendBuffer();
      readResult();
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
    // Process the result.
    Hashtable result = new Hashtable();
    // Check if a user can make changes to preferences
    String changePreferences = (String) resultValueForKey("changePreferences");
    // Each missing key is replaced by a default: "YES", "YES", "basic" and an empty database
    // string.
    if (changePreferences == null) {
      changePreferences = "YES";
    }
    result.put("changePreferences", changePreferences);
    // Check if non-started databases should be started
    String startDatabases = (String) resultValueForKey("startDatabases");
    if (startDatabases == null) {
      startDatabases = "YES";
    }
    result.put("startDatabases", startDatabases);
    // Check what type of GUI to display
    String loginDisplay = (String) resultValueForKey("loginDisplay");
    if (loginDisplay == null) {
      loginDisplay = "basic";
    }
    result.put("loginDisplay", loginDisplay);
    // Add the default databases
    String databases = (String) resultValueForKey("databases");
    if (databases == null) {
      databases = "";
    }
    result.put("databasesString", databases);
    // Parse the databases into a Vector of Vectors
    Vector databaseList = getArrayFromString(databases);
    result.put("databases", databaseList);
    return result;
  }

  /**
   * Parses a String of delimited data to a Vector of Vectors.
   * @param databases - A string that is delimited by | and : characters
   * @return Vector of Vector s
   */
  static public Vector getArrayFromString(String databases) {
    Vector databaseList = new Vector();
    // Null or empty input gives an empty Vector, never null.
    if (databases != null && !databases.equals("")) {
      // Parse the databases into array of database:host tokens.
      Vector host_database = OB_Tools.getTokens(databases, "|");
      int size = host_database.size();
      for (int i = 0; i < size; i++) {
        String token = (String) host_database.elementAt(i);
        // Process the database:host tokens.
        if (!token.equals("")) {
          // Split the database:host:name
          // into a 3 elements database, host, name.
          databaseList.addElement(OB_Tools.getTokens(token, ":"));
        }
      }
    }
    return databaseList;
  }

  /**
   * Formats a Vector of Vectors into a delimited string.
   * @param array - Vector of Vector s
   * @return a delimited string 
   */
  static public String getStringFromArray(Vector array) {
    StringBuffer stringBuffer = new StringBuffer(128);
    // Each inner Vector must hold at least three elements, and further ones are ignored. Every
    // entry ends with ":", so [[db1, hA, n1], [db2, hB, n2]] gives "db1:hA:n1:|db2:hB:n2:". An
    // empty Vector gives "".
    int size = array.size();
    for (int i = 0; i < size; i++) {
      Vector aDatabaseInfo = (Vector) array.elementAt(i);
      stringBuffer.append(aDatabaseInfo.elementAt(0)).append(":");
      stringBuffer.append(aDatabaseInfo.elementAt(1)).append(":");
      stringBuffer.append(aDatabaseInfo.elementAt(2)).append(":");
      // Add a delimiter if this isn't the last database
      if (i + 1 < size) {
        stringBuffer.append("|");
      }
    }
    return stringBuffer.toString();
  }

}
