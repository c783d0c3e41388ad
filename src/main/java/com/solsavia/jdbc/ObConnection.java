package com.solsavia.jdbc;

import com.solsavia.net.OB_Database;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 *  This class is the Connection object class.
 *
 *  @see ObDatabaseMetaData
 */
public class ObConnection implements Connection
{
   // ------------------------------------------------
   // ------------------ variables -------------------
   // ------------------------------------------------
   protected OB_Database _databaseConnection;
   /**
    * The sqlWarning associated with this connection.
    */
   protected SQLWarning _warnings = null;
   /**
    * Indicates whether this connection is connected or not.
    */
   protected boolean _connected = false;
   /**
    * True is auto commit is on, otherwise it is off.
    */
   protected boolean _isAutoCommitted = true;
   protected String _catalog          = null;
   /**
    * The url that this connection is connected to.
    */
   protected String _url;
   
   /**
    * The transaction isolation which is repeatable read by default. 
    */
   protected int _isolation = Connection.TRANSACTION_REPEATABLE_READ;
   
   /**
    * Array list of all of the open statements created in the context of this
    * connection.
    */
   public  ArrayList  _openStatements;
   /**
    * Created lazily by getTypeMap. setTypeMap may store null, and the next get then replaces it
    * with a new empty map.
    */
   protected Map      _typeMap;
 
   /**
    * Accepts the URL of the Database and passes it along to
    * OB_Database for connection.
    * @param url
    * @param hostName
    * @param databaseName
    * @param userName
    * @param password
    * @param appName
    */
   ObConnection(String url, String hostName, String databaseName, 
      String userName, String password,String appName) 
      throws SQLException
   {
      // Create the URL if it wasn't provided.
      if(url == null)
         url = ObDriver.createURL(hostName, databaseName, appName);
         
      // When a data source supplies a null URL, one is built from the host, database and app name,
      // so getURL returns that built URL.
      _url = url;
      
      DriverManager.println("Connecting to the OpenBase database: " + 
         databaseName + " on host: " + hostName);
         
      // The application name is logged only when it is non-empty.
      if(appName != null && !appName.equals(""))
         DriverManager.println("Application Name: " + appName);
   
      // Create the database connection. UserName and password may be null.
      _databaseConnection = OB_Database.createOB_Database(hostName,databaseName,
         userName,password,appName,null);
         
         
      // Reached only if createOB_Database returned without throwing, so the connection is marked
      // connected only after that succeeds.
      _connected = true;
      _openStatements = new ArrayList();
   }
   
   ObConnection(String url, String hostName, String databaseName,
      Properties props,String appName) throws SQLException
   {
      // Values are read with get, so defaults held in the Properties object are not consulted.
      // Missing keys give null, and a non-String value fails the cast.
      this(url, hostName, databaseName, (String)props.get("user"),
         (String)props.get("password"),appName);
   }
   
   /*
    * @return true if this connection is closed, otherwise false
    */
   public boolean isClosed() throws java.sql.SQLException
   {
      return !_connected;
   }
   
   /*
    * @return true if this connection is in read-only mode, otherwise false
    * NOT SUPPORTED. Returns false
    */
   public boolean isReadOnly() throws java.sql.SQLException
   {
      return false;
   }
   
   /*
    * @return If true, auto-commit is on (by default). if false, then you must 
    * issue the commit() or rollback() ahead of time.
    */
   public boolean getAutoCommit() throws SQLException
   {
      return _isAutoCommitted;
   }
   
   /*
    * To group SQL statements into transactions, the auto commit mode 
    * is turned off to direct the program to transaction mode. The program 
    * can then use accompanying commit() and rollback() methods to control 
    * the transaction and its scope. The default value is true (auto-commit).
    * Scope changes are guarded and they can only occur as described.
    * @param boolean true = auto commit. false = transaction processing.
    */
   public synchronized void setAutoCommit(boolean autoCommitStatus) throws SQLException
   {
      // Checked before any state change, with SQLState 25000. setTransactionIsolation itself never
      // stores TRANSACTION_NONE.
      if(_isolation == Connection.TRANSACTION_NONE)
         throw new SQLException("Transactions are not allowed because the isolation is " + 
         "TRANSACTION_NONE.","25000");

      // Only a change of mode touches the database object. Repeated calls with false do not
      // restart a transaction that is already open.
      if(!autoCommitStatus)
      {
         // they are trying to move out of auto commit mode.
         if(_isAutoCommitted)
         {
            // only change this if auto commit is on... otherwise don't, 
            // since we're in the middle of a transaction.
            _databaseConnection.setNeedToStartTransaction(true);
            // Leaving auto-commit asks OB_Database to begin a transaction. Returning to
            // auto-commit commits the open transaction and clears that request.
            _isAutoCommitted = false;
         }
      }
      else
      {
      
         // they are trying to move into auto commit mode.
         if(!_isAutoCommitted)
         {
            // They are in the middle of a transaction, which is committed.
            commit();
            _databaseConnection.setNeedToStartTransaction(false);
            _isAutoCommitted = true;
         }
      }
   }
   
   /*
    * @return the catalog name.
    * NOT SUPPORTED at this time; returns null.
    */
   public java.lang.String getCatalog() throws java.sql.SQLException
   {
      // CAN NOT HANDLE THIS YET.
       return null;
   }
  
   /** NOT SUPPORTED as the JDBC driver must connect to a database in the URL.
    */
   public void setCatalog(String catalog) throws java.sql.SQLException
   {
   }
   
   /*
    * @return the DatabaseMetaData instance for the current connection.
    */
   public DatabaseMetaData getMetaData() throws SQLException
   {
      // A new metadata object is created on each call.
      return new ObDatabaseMetaData(this);
   }
   
   /*
    * @return put the connection in read-only mode as a querying optimization.
    */
   public void setReadOnly(boolean arg) throws java.sql.SQLException
   {
      // Passing false is accepted as a no-op.
      if(arg)
         throw new SQLException("OpenBase does not support read-only mode.",
            "0A000");
   }
  
   /*
    * @return the current transaction isolation mode.
    */
   public synchronized int getTransactionIsolation() throws SQLException
   {
      return _isolation;
   }
   
   /*
    * @return set the desired transaction isolation level for the connection.
    * @see Connection.TRANSACTION_NONE
    * @see Connection.TRANSACTION_READ_UNCOMMITTED
    * Only TRANSACTION_READ_UNCOMMITTED and TRANSACTION_READ_COMMITTED are 
    * supported.
    */
   public synchronized void setTransactionIsolation(int arg) throws SQLException
   {
      // Only these two levels are stored. Any other value leaves the isolation unchanged and
      // raises no error.
      switch(arg)
      {
         case Connection.TRANSACTION_READ_UNCOMMITTED:
         case Connection.TRANSACTION_READ_COMMITTED:
            _isolation = arg;
            break;
      }
   }
  
   /*
    * @return The first SQLWarning generated on this connection by a method.
    */
   public SQLWarning getWarnings() throws SQLException
   {
      return _warnings;
   }
   
   /*
    * Clear the sqlWarnings as to the connection.
    */
   public void clearWarnings() throws SQLException
   {
      _warnings = null;
   }
   
   /*
    * Relinquished the database connection object so garbage collection can 
    * occur.
    */
   public synchronized void close() throws SQLException
   {
      // Check here to see if everything is good with the connection
      if(_databaseConnection != null)
      {
         // Terminate the connection.
         _databaseConnection.close();
         // Cleared so that a second close skips this block.
         _databaseConnection = null;
      }
   
      if(_connected)
      {
         // Release all of the statements.
         Iterator iter = _openStatements.iterator();
         while(iter.hasNext())
         {
            Statement stm = (Statement)iter.next();
            // Removed before closing. If a statement's close calls unregisterStatement, the
            // element is already gone and the list is not changed behind the iterator.
            iter.remove();
            
            // Close the statement.
            stm.close();
         }
         
         _openStatements.clear();
         // After this, isClosed reports true and later close calls do nothing.
         _connected = false;
      }
   }
   
   
   /*
    * Commits any transactions based on successful execute() calls.
    * NOTE: Method can throw an exception while executing.
    * @see close
    * @see rollback
    */
   public synchronized void commit() throws SQLException
   {
      // Both commit and rollback do nothing while auto-commit is on.
      if(!_isAutoCommitted)
      {
         // Only if we're not auto commiting.
         _databaseConnection.ob_commitTransaction();
      }
   }
  
   /*
    * Converts the generic statement into a database dependent statement.
    * NOT SUPPORTED.
    * @return statement possibly converted.
    */
   public String nativeSQL(String statement) throws SQLException
   {
      // NOT SUPPORTED.
      return statement;
   }
   
   /*
    * Rollback the currently in process transaction
    * NOTE: Method can throw a SQLException
    * @see close
    * @see commited
    */
   public synchronized void rollback() throws SQLException
   {
      if(!_isAutoCommitted)
      {
         _databaseConnection.ob_rollbackTransaction();
      }
   }
   
   /*
    * @return the statement object created with forward-only cursor and a read-
    * only transaction
    */
   public Statement createStatement() throws SQLException
   {
      return createStatement(ResultSet.TYPE_FORWARD_ONLY, 
         ResultSet.CONCUR_READ_ONLY);
   }
   
   /*
    * @return the CallableStatement object to handle stored procedures for 
    * unspecified parameters.
    */
   public CallableStatement prepareCall(java.lang.String sql) throws java.sql.SQLException
   {
      return prepareCall(sql,ResultSet.TYPE_FORWARD_ONLY, 
         ResultSet.CONCUR_READ_ONLY);
   }
   
   /*
    * @return the PreparedStatement object to handle statements with unspecified 
    * parameters.
    */
   public PreparedStatement prepareStatement(String sql) throws java.sql.SQLException
   {
      return prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY,
         ResultSet.CONCUR_READ_ONLY);
   }
   
   // ----------------------------------
   // methods to match the jdbc 2.0 api
   // ----------------------------------
   
   public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency) 
      throws java.sql.SQLException
   {
      return new ObStatement(this,resultSetType,resultSetConcurrency);
   }
   
   public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) 
      throws java.sql.SQLException
   {
      return new ObPreparedStatement(this, sql, resultSetType, resultSetConcurrency);
   }
   
   public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) 
      throws java.sql.SQLException
   {
      return new ObCallableStatement(this, sql, resultSetType, resultSetConcurrency);
   }
   
   /**
    * Returns the stored map itself, so changes made by the caller affect this connection.
    */
   public synchronized Map getTypeMap() throws java.sql.SQLException
   {
      if(_typeMap == null)
         _typeMap = new HashMap();
      return _typeMap; 
   }
   
   public synchronized void setTypeMap(Map map) throws java.sql.SQLException
   {
      _typeMap = map;
   }
   
   public void setHoldability(int arg) throws SQLException
   {
   }
   
   public int getHoldability() throws SQLException
   {
      return 0;
   }
   
   public Savepoint setSavepoint() throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public Savepoint setSavepoint(String arg) throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public void rollback(Savepoint arg) throws SQLException
   {
      // NOT SUPPORTED
      return;
   }
   public void releaseSavepoint(Savepoint arg) throws SQLException
   {
      // NOT SUPPORTED
      return;
   }
   /**
    * The overloads that take holdability, generated-key options or column lists return null rather
    * than a statement.
    */
   public Statement createStatement(int resultSetType, 
      int resultSetConcurrency, int resultSetHoldability) throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public PreparedStatement prepareStatement(String sql,
      int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public CallableStatement prepareCall(String sql,
      int resultSetType, int resultSetConcurrency, int resultSetHoldability)
      throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public PreparedStatement prepareStatement(String sql,
      int autoGeneratedKeys) throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public PreparedStatement prepareStatement(String sql,
      int[] columnIndexes) throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public PreparedStatement prepareStatement(String sql,
      String[] columnNames) throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   public Clob createClob() throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   
   public Blob createBlob() throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   
   public NClob createNClob() throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }
   
   public SQLXML createSQLXML() throws SQLException
   
   {
      // NOT SUPPORTED
      return null;
   }
   
   /**
    * Always reports the connection as not valid, whatever its state and whatever the timeout.
    */
   public boolean isValid(int timeout) throws SQLException
   {
      // NOT SUPPORTED
      return false;
   }
   
   public void setClientInfo(String name, String value) throws SQLClientInfoException
   {
      // NOT SUPPORTED  
   }
   
   public void setClientInfo(Properties properties)   throws SQLClientInfoException
   {
      // NOT SUPPORTED  
   }
   
   public String getClientInfo(String name) throws SQLException
   {
      // NOT SUPPORTED  
      return null;
   }
   
   public Properties getClientInfo() throws SQLException
   {
      // NOT SUPPORTED  
      return null;
   }
   public Array createArrayOf(String typeName, Object[] elements)
      throws SQLException
   {
      // NOT SUPPORTED  
      return null;
   }

   public Struct createStruct(String typeName, Object[] attributes)
      throws SQLException
   {
      // NOT SUPPORTED  
       return null;
   }
   
   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      return false;
   }

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      return null;
   }

   public void setSchema(String schema) throws SQLException
   {
      // NOT SUPPORTED
   }

   public String getSchema() throws SQLException
   {
      // NOT SUPPORTED
      return null;
   }

   public void abort(Executor executor) throws SQLException
   {
      // NOT SUPPORTED
   }

   public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
   {
      // NOT SUPPORTED
   }

   public int getNetworkTimeout() throws SQLException
   {
      // NOT SUPPORTED
      return 0;
   }

   /*
    * Unregisters the passed in statement as having been closed.
    */
   public void unregisterStatement(Statement stm)
   {
      // Removal uses equals. Removing a statement that is not in the list has no effect.
      _openStatements.remove(stm);
   }
   

   protected void registerStatement(Statement stm)
   {
      _openStatements.add(stm);
   }
   
   /**
    * Passive means the isolation is TRANSACTION_READ_UNCOMMITTED.
    */
   public boolean isPassiveTransaction()
   {
      return _isolation == Connection.TRANSACTION_READ_UNCOMMITTED;
   }
   
   /**
    * @return The url that this connection is connected to.
    */
   public String getURL()
   {
      return _url;
   }
   
   /**
    * @return The Database connection used for communication with OB.
    */
   public OB_Database getDatabaseConnection()
   {
      // Null after close.
      return _databaseConnection;
   }
}
