package com.solsavia.net;

import java.io.IOException;
import java.sql.SQLException;

/**
 * A class that can connect to the Openbase report server.
 *
 */

public class OB_ReportServer extends OB_Blob {

  /**
   * Constructor to create a connection with the report server.
   *
   * @param host -
   *          name of host machine.
   * @param portNumber -
   *          the port number of the report server.
   * @exception SQLException
   *              If can not create a socket connection.
   */
  public OB_ReportServer(String host, int portNumber) throws SQLException {
    // Connect to the report server.
    super(host, portNumber, "report server");
  }

  /**
   * Returns a report server object that is properly connected to
   * the specified database host machine (that runs openinfod and openexecd).
   *
   * @param databaseHost - name of database host machine
   * @param openinfo - if not null, it is used as a connection to the openinfo
   *   server. If null, a temporary connection to openinfo server and openexec
   *   server is created to get the port number of the report server.
   * @return a OB_ReportServer object that is properly connected to
   *   the specified database host.
   */
  static public OB_ReportServer createOB_ReportServer(String databaseHost, OB_Openinfo openinfo)
    throws SQLException {
    // Get the port number of the report server from the openinfo daemon.
    OB_Openinfo tmpOpeninfo = openinfo;
    // An openinfo connection is created here only when the caller gave none, and only that one is
    // closed below.
    if (tmpOpeninfo == null)
      tmpOpeninfo = OB_Openinfo.createOB_Openinfo(databaseHost, null);
    // The report server is looked up as the database "RADreportserver" on host "*". The port text
    // must parse as an int, or Integer.parseInt below throws NumberFormatException.
    String portNumber;
    String serverHost;
    try {
      portNumber = tmpOpeninfo.getPortNumber("*", "RADreportserver");
      // This must be read before close and before any other request, because it comes from the
      // getPortNumber reply.
      serverHost = tmpOpeninfo.getPortHostName();
    } finally {
      // Close if this object created the openinfo server, also when the lookup failed.
      if (openinfo == null)
        tmpOpeninfo.close();
    }

    // Now create the report server object using the host.
    return new OB_ReportServer(serverHost, Integer.parseInt(portNumber));
  }

  /**
   * Returns a report server object that is properly connected to
   * the specified database host machine (that runs openinfod and openexecd).
   *
   * @param databaseHost - IP address or host name of database host machine
   * @return an OB_ReportServer object that is properly connected to
   *   the specified database host.
   */
  static public OB_ReportServer createOB_ReportServer(String databaseHost)
    throws SQLException {
    return createOB_ReportServer(databaseHost, null);
  }

  /**
   * Runs a report.
   *
   * @param reportName - name of report as defined in the RAD repository
   * @param entityName - name of primary entity of the report
   * @param keyName - name of key attribute for entity
   * @param valueName - the key value of entity used to select objects
   */
  public void executeReport(
    String reportName, String entityName, String keyName, String valueName) throws
      SQLException {
    try {
      prepareDictionary();
      addDictionaryPair("action", "runReport");
      addDictionaryPair("reportName", reportName);
      addDictionaryPair("entity", entityName);
      addDictionaryPair("keyAttribute", keyName);
      addDictionaryPair("keyValue", valueName);
      sendBuffer();
      // The reply to runReport is read with readBinaryResult. An IOException in the exchange
      // becomes SQLState 08006.
      readBinaryResult();
    } catch (IOException e) {
      throw new SQLException(getErrorMessage(ERR_COMMUNICATION), "08006", ERR_COMMUNICATION);
    }
  }

}
