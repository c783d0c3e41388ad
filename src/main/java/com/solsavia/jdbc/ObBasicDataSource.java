/*
 * Holds connection settings (server, database, user, password, application name) as bean
 * properties and opens a new ObConnection on each getConnection call. The no-argument
 * getConnection takes the stored user and password, and the two-argument form takes the
 * credentials it is given. getReference writes the same settings into a JNDI Reference as string
 * addresses and names ObObjectFactory as the factory that rebuilds it. The factory Class is looked
 * up once and cached in a static field. Login timeout and log writer are only stored and returned.
 */
package com.solsavia.jdbc;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

/**
 *  Base class for all data sources to extend.
 */
public class ObBasicDataSource implements DataSource, Referenceable,
    Serializable
{
   /**
    * Each setting is null until its setter runs, and a null is passed unchanged to ObConnection
    * and into the reference.
    */
   protected String _databaseName;
   protected String _dataSourceName;
   protected String _description;
   protected String _password;
   protected String _serverName;
   protected String _user;
   protected String _applicationName;

   // These values are stored but not used.
   protected int _loginTimeOut; // Not used.
   protected PrintWriter _logWriter;                 // Not used.
   
   public Connection getConnection() throws SQLException
   {
      // Delegates so that both entry points share one connection path, with the stored _user and
      // _password as the credentials.
      return getConnection(getUser(), getPassword());
   }
   
   /**
    * Passing a null url makes ObConnection build the URL from server, database and application
    * name, and nothing here reuses an earlier connection.
    */
   public Connection getConnection(String username, String password) throws SQLException
   {
      // Return a physical connection.
      return new ObConnection(null, getServerName(), getDatabaseName(), username, 
         password, getApplicationName());
   }
   
   public PrintWriter getLogWriter() throws SQLException
   {
      return _logWriter;   
   }
   
   public void setLogWriter(PrintWriter out) throws SQLException
   {
      _logWriter = out;   
   }
   
   public void setLoginTimeout(int seconds) throws SQLException
   {
      _loginTimeOut = seconds;
   }
   
   public int getLoginTimeout() throws SQLException
   {
      return _loginTimeOut;  
   }

   /**
    * Returns null, so a caller must check before using the result as a logger.
    */
   public Logger getParentLogger()
   {
      // NOT SUPPORTED
      return null;
   }

   /**
    * Reports false for every interface, including DataSource itself.
    */
   public boolean isWrapperFor(Class<?> iface) throws SQLException
   {
      return false;
   }

   public <T> T unwrap(Class<T> iface) throws SQLException
   {
      return null;
   }

   /**
    * Filled in by the first getReference call. It is not synchronized, so concurrent first calls
    * may each do the lookup and store the same Class.
    */
   static Class objectFactoryClass;

   public Reference getReference() throws NamingException
   {
      final String FACTORY_PACKAGE = "com.solsavia.jdbc";
      final String FACTORY_CLASS = "ObObjectFactory";

      // The reference is named after the runtime class, so subclasses are recorded under their own
      // name. The factory argument receives the class name of ObObjectFactory, and the factory
      // location is null.
      Reference reference = 
         new Reference (getClass().getName (),
         (objectFactoryClass == null ?
          objectFactoryClass = classForName (FACTORY_PACKAGE + "." + FACTORY_CLASS):
          objectFactoryClass).getName (), null);

      // Each address type is a fixed key that the factory must read back by the same name. The
      // application name goes under "appName", and the data source name is not recorded.
      reference.add (new StringRefAddr ("description", getDescription ()));
      reference.add (new StringRefAddr ("serverName", getServerName ()));
      reference.add (new StringRefAddr ("databaseName", getDatabaseName ()));
      reference.add (new StringRefAddr ("user", getUser ()));
      reference.add (new StringRefAddr ("password", getPassword ()));
      reference.add (new StringRefAddr ("appName", getApplicationName ()));
      return reference;
   }
   
   public String getDatabaseName ()
   {
      return _databaseName;
   }
   
   public void setDatabaseName (String p_databaseName)
   {
      _databaseName = p_databaseName;
   }
   
   public String getDataSourceName ()
   {
      return _dataSourceName;
   }
   
   public void setDataSourceName (String p_dataSourceName)
   {
      _dataSourceName = p_dataSourceName;
   }
   
   public String getDescription ()
   {
      return _description;
   }
   
   public void setDescription (String p_description)
   {
      _description = p_description;
   }
   
   public String getPassword ()
   {
      return _password;
   }
   
   public void setPassword (String p_password)
   {
      _password = p_password;
   }
   
   public String getServerName ()
   {
      return _serverName;
   }
   
   public void setServerName (String p_serverName)
   {
      _serverName = p_serverName;
   }
   
   public String getUser ()
   {
      return _user;
   }
   
   public void setUser (String p_user)
   {
      _user = p_user;
   }
   
   public String getApplicationName ()
   {
      return _applicationName;
   }
   
   public void setApplicationName (String p_applicationName)
   {
      _applicationName = p_applicationName;
   }
   
    // Creates a Class object for the specified class name.  If the
    // class is not defined then the correct NoClassDefFoundError
    // is thrown.  
    static Class classForName (String className)
    {
        try
        {
            return Class.forName (className);
        }
        catch (ClassNotFoundException e)
        {
            // Turns the checked exception into an Error, so getReference need not declare it. If
            // the factory class is absent, getReference ends in NoClassDefFoundError and not in
            // NamingException.
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
}
