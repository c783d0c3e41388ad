package com.solsavia.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class is the Driver object class.
 *
 */
public class ObDriver implements Driver
{
  
   // ------------------------------------------------
   // ------------------ variables -------------------
   // ------------------------------------------------
   protected static int MAJOR_VERSION;
   /**
    * These are static but are assigned by every constructor, so each new instance rewrites the
    * same values.
    */
   protected static int MINOR_VERSION;
   protected static int JDBC_MAJOR_VERSION;
   protected static int JDBC_MINOR_VERSION;
   /**
    * The url passed to the last connect call. */
   protected String _url;
   
   /**
    * Registers the driver with the driver manager when the class is loaded. */
   static
   {
      try
      {
         // Runs once when the class is loaded. A registration failure is only printed, and loading
         // continues.
         DriverManager.registerDriver(new ObDriver());
      }
      catch(SQLException e)
      {
         e.printStackTrace();
      }
   }
   
   /**
    * Sets the version numbers and prints them to the driver manager log.
    */
   public ObDriver()
   {
      MAJOR_VERSION               = 0;
      MINOR_VERSION               = 13;
      JDBC_MAJOR_VERSION          = 3;
      JDBC_MINOR_VERSION          = 0;
   
      // Display the current version of the driver.
      DriverManager.println("OpenBase JDBC "+JDBC_MAJOR_VERSION+"."+JDBC_MINOR_VERSION
         +" driver"+", version "+MAJOR_VERSION+"."+MINOR_VERSION+"\n");
   }
   
   /*
    * Connect to the url based database.
    */
   public Connection connect(String url, java.util.Properties info) throws SQLException
   {
      ObConnection result = null;
      
      // Recorded before parsing, so getURL returns the last URL even when no connection was made.
      _url = url;
      
      if(url != null)
      {
         String hostName = null;
         String databaseName = null;
         String appName = null;
         
         int urlLength = url.length();
         
         // Parse the host name from the URL.
         if(url.startsWith("jdbc:openbase://") && urlLength > 17)
         {
            int index = url.indexOf('/',16);
            if(index != -1 && index > 16)
            {
               hostName = url.substring(16,index);
               
               // Parse the database name from the URL.
               if(++index < urlLength)
               {
                  // Without a ':' the rest of the URL is the database name. A trailing ':' leaves
                  // appName null.
                  int index2 = url.indexOf(':',index);
                  if(index2 == -1)
                     databaseName = url.substring(index);
                  else
                  {
                     databaseName = url.substring(index,index2);
                     // Parse the app name from the URL.
                     if(++index2 < urlLength)
                        appName = url.substring(index2);
                  }
                  
                  // Create a connection with the URL, host name, database name, properties, and app name.
                  result = new ObConnection(url,hostName,databaseName,info,appName);
               }
            }
         }
      }
      // Null is returned for any URL that fails to parse, including a foreign URL or one with
      // nothing after the host, rather than throwing.
      return result;
   }
   
   /*
    * @return Whether the URL string passed provides a valid server.
    **/
   public boolean acceptsURL(String url) throws SQLException
   {
      if(url.length() < 14)
         return false;
      // Compares characters 5 to 12 only, so "jdbc:openbase:..." matches and the first five
      // characters are not checked.
      return url.substring(5,13).equals("openbase");
   }
   
   /*
    * @return The default descriptions of the properties used for the desired connection.
    */
   public DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws SQLException
   {
      // The url and info arguments are not read. Only hostname and database are marked required.
      final int NUMBER_OF_ENTRIES = 5;
      DriverPropertyInfo[] listOfPropertyInfo = new DriverPropertyInfo[NUMBER_OF_ENTRIES];
   
      // HostName.
      listOfPropertyInfo[0] = new DriverPropertyInfo("hostname",null);
      listOfPropertyInfo[0].required = true;
   
      // Database.
      listOfPropertyInfo[1] = new DriverPropertyInfo("database",null);
      listOfPropertyInfo[1].required = true;
   
      // Connect as user.
      listOfPropertyInfo[2] = new DriverPropertyInfo("login",null);
   
      // Password.
      listOfPropertyInfo[3] = new DriverPropertyInfo("password",null);
   
      // Application name
      listOfPropertyInfo[4] = new DriverPropertyInfo("appName",null);
   
      return listOfPropertyInfo;
   }
  
   /*
    * @return The major version number of the driver.
    */
   public int getMajorVersion()
   {
      return MAJOR_VERSION;
   }
   
   /*
    * @return The minor version number of the driver.
    */
   public int getMinorVersion()
   {
      return MINOR_VERSION;
   }
   
   /*
    * @return Whether the driver is JDBC compliant; always false.
    */
   public boolean jdbcCompliant()
   {
      return false;
   }

   public Logger getParentLogger()
   {
      // NOT SUPPORTED
      return null;
   }
  
   /*
    * Create a URL based on the parameters sent.
    * @param hostName The host name portion of the url.
    * @param databaseName The database portion of the url.
    * @param appName The appName portion of the url.
    * @return makeURL The url based on the host and the database name passed.
    */
   protected static String createURL(String hostName, String databaseName, String appName)
   {
      String result = "jdbc:openbase://"+hostName+"/"+databaseName;
      if(appName != null && !appName.equals(""))
         result += (":"+appName);
      return result;
   }
   
   /**
    * @return The url passed to the last connect call.
    */   
   public String getURL()
   {
      return _url;
   }
}
