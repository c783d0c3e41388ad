package com.solsavia.net;

import com.solsavia.jdbc.ObConnection;
import com.solsavia.jdbc.ObStatement;
import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_Vector;

import java.sql.DriverManager;

public	class OB_Database
	extends	OB_Connection
	implements Runnable
{
	  /**
	   * The difference between the native date implementation and the
	   * OpenBase one.
	   */
      public static final long TIME_DIFFERENCE = 978307200000L ;

      /**
       * The time to wait between two reconnection attempts while executing a SQL command
       */
      public static final long RECONNECT_SQL_TIMEOUT = 1000;

	  /**
	   * The time-out value to use when we have to reconnect to the database server
	   */
      public static final long RECONNECT_TIMEOUT = 5000;

  	/**
	   * The default time-out value
	   */
	public static final long DEFAULT_TIMEOUT = 60000;

	protected static final int ERR_SFTUSRLIM = 1;
	protected static final int ERR_DBSUSRLIM = 2;
	protected static final int ERR_DBSLIM = 3;
	protected static final int ERR_DBSDUP = 4;
	protected static final int ERR_INCORRECT_LOGIN = 6;
	protected static final int ERR_SERVER_RESTARTING = 7;
    protected static final int ERR_ENCRYPTION = 16;
    protected static final int ERR_NO_ENCODING = 17;

	/* J A V A    D A T A B A S E    D R I V E R    S P E C I F I C    C O D E */

		/**
		 * This is the major version of the OpenBase database
		 */
		public static	int		DATABASE_MAJOR_VERSION;

		/**
		 * This is the minor version of the OpenBase database
		 */
		public static	int		DATABASE_MINOR_VERSION;

		/**
		 * This is the version of the OpenBase database
		 */
		public static	String	DATABASE_VERSION;

  	/**
		 * The encoding name as used by the Java 2.0 classes.
		 */
		protected	String	_javaEncodingName ;


		/**
		 * The encoding mode used by the database (see OB_EncodingUtilities)
		 */
		protected	int		_databaseEncodingType ;

		/**
		 * The database to use
		 */
		protected	String	_databaseName ;


		/**
		 * The login to use for this connection
		 */
		protected	String	_databaseLogin ;


		/**
		 * The password to use for this connection
		 */
		protected	String	_databasePassword ;


		/**
		 * Name of the SQL application creating this connection
		 * Default is "JDBC"
		 */
		protected	String	_appName ;


		/**
		 * Contains a byte[] or an OB_Vector that is created by
		 * ob_makeCommand() and is "execute"d by ob_executeCommand().
		 */
	  	private Object _sqlCmd ;


		/**
		 * _isSQLCmdString is set to true if the _sqlCmd is a byte[]
		 * and false if it is OB_Vector.
		 */
		protected	boolean		_isSQLCmdString = true ;

        protected boolean    _needToStartTransaction = false ;
        protected boolean    _isTransactionActive = false ;

		/**
		 * The number of millisec that we'll wait in case
		 * something goes wrong during the execute (ob_executeCommand())
		 */
		protected	long	_timeOutInMilliSec = 0 ;

	    /* Used to synchronize the access to the chunks fetcher thread.
	       * The lock is also notifyAll()'ed when a chunk is received and
		   * when no more chunks are received. */
	    protected	Object	_lock ;

	    protected Thread _chunkFetcherThread ;

        protected OB_Blob _blobDatabase ;

        protected ObStatement _statement ;


          /**
           * Opens a connection to the database server, using 4K buffers for
           * both the socket stream layer and the application stream layer.
           */
          protected OB_Database(String databaseHost, String databaseName,
              String databaseLogin, String databasePassword, String appName, OB_Openinfo p_openInfo)
              throws java.sql.SQLException
          {
              super( databaseHost, "database server", 4096, 4096);

              if ( databaseLogin == null)
                  databaseLogin = "";

              if ( databasePassword == null)
                  databasePassword = "";

              _databaseLogin = databaseLogin ;
              _databasePassword = databasePassword ;
              _databaseName = databaseName ;

              _appName = appName ;

              _statement = null ;

              _timeOutInMilliSec = DEFAULT_TIMEOUT ;

              createConnection(p_openInfo) ;
          }


      public static OB_Database createOB_Database(String databaseHost, String databaseName,
              String databaseLogin, String databasePassword, String appName, OB_Openinfo p_openInfo)
              throws java.sql.SQLException
      {
          return new OB_Database(databaseHost, databaseName, databaseLogin, databasePassword, appName, p_openInfo) ;
      }


          public static int getPortNumber( String p_databaseHost, String p_databaseName, OB_Openinfo p_openInfo)
              throws java.sql.SQLException
          {
              OB_Openinfo openinfo = p_openInfo ;
              DriverManager.println( "[OB_Database] Getting port number for database '" + p_databaseName + "' on host "
                                     + p_databaseHost);

              int portNumber = -1 ;

              /* Check if the database name actually what the user entered was a port number (e.g. "#3000") */
              if ( (p_databaseName != null) && p_databaseName.startsWith( "#"))
              {
                    try
                    {
                            portNumber = Integer.parseInt( p_databaseName.substring( 1)) ;
                    }
                    catch (Exception e)
                    {
                            DriverManager.println(
                                    "[OB_Database] Can not find the database's portNumber from the JDBC URL. Trying to find a database with that name instead...");
                    }
              }

              /* See if we have to use the OB_Openinfo class to fetch the port number of the
                 database that is running on the target machine */
              if ( portNumber == -1 )
              {
                  if ( p_openInfo == null)
                  {
                    openinfo = OB_Openinfo.createOB_Openinfo( p_databaseHost, null) ;
                  }

                  try
                  {
                      String portNumberStr = openinfo.getPortNumber( p_databaseHost, p_databaseName) ;
                      portNumber = Integer.parseInt( portNumberStr) ;
                  }
                  finally
                  {
                      // A lookup connection made here is closed, also when the lookup failed
                      if ( p_openInfo == null)
                      {
                          openinfo.close() ;
                      }
                  }
              }

              return portNumber ;
          }


      protected void createConnection() throws java.sql.SQLException
      {
          createConnection( null) ;
      }

          protected void createConnection( OB_Openinfo p_openInfo) throws java.sql.SQLException
          {

              boolean keepLooping = true ;
              boolean needsToFailover = false ;
              boolean isAvailable = false ;

              while (keepLooping)
              {
                  needsToFailover = false ;

                  try
                  {
                      _portNumber = getPortNumber( getHost(), getDatabaseName(), p_openInfo) ;

                      DriverManager.println( "[OB_Database] Trying to connect to database '" + getDatabaseName() + "' on host "
                          + getHost() + " on port " + _portNumber) ;

                      super.createConnection( _portNumber) ;

                      processPrivateConnection() ;

                      if ( canAcceptConnection( true) )
                      {
                          DriverManager.println( "[OB_Database] Successfully connected to " + getDatabaseName() + " on host "
                              + getHost()) ;

                          logToDatabase() ;
              			fetchDatabaseEncoding();

                          keepLooping = false ;
                          _isConnectedToPrimaryServer = true ;
                      }
                      else
                      {
                          DriverManager.println( "[OB_Database] Database " + getDatabaseName() + " on host "
                              + getHost() + " is currently busy and does not accept new connections") ;

                          if ( ! supportsFailover() )
                          {
                              throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                                               "08006",
                                                               ERR_COMMUNICATION) ;
                          }
                          else
                          {
                              needsToFailover = true ;
                          }
                      }
                  }
                  catch ( java.sql.SQLException e)
                  {
                      if ( ! supportsFailover() )
                      {
                          throw e ;
                      }

                      needsToFailover = true ;
                  }

                  if ( needsToFailover)
                  {
                      try
                      {
                          isAvailable = createSecondaryConnection( p_openInfo) ;

                          if ( ! isAvailable)
                          {
                              sleepBeforeReconnecting( RECONNECT_TIMEOUT) ;
                              continue ;
                          }

                          keepLooping = false ;
                      }
                      catch ( java.sql.SQLException e)
                      {
                          sleepBeforeReconnecting( RECONNECT_TIMEOUT) ;
                      }
                  }
              }
          }

      private void sleepBeforeReconnecting( long p_timeOutInMillisecs)
      {
          try
          {
              DriverManager.println( "[OB_Database] Going to sleep for " + p_timeOutInMillisecs + " milliscs...") ;
              Thread.sleep( p_timeOutInMillisecs) ;
              DriverManager.println( "[OB_Database] Woke up from sleep") ;
          }
          catch ( java.lang.InterruptedException e)
          {
              e.printStackTrace() ;
          }
      }


      protected  boolean createSecondaryConnection() throws java.sql.SQLException
      {
          return createSecondaryConnection( null) ;
      }

          protected boolean createSecondaryConnection( OB_Openinfo p_openInfo) throws java.sql.SQLException
          {
              boolean result = false ;

              DriverManager.println( "[OB_Database] Trying to connect to secondary database '"
                  + getSecondaryDatabaseName() + "' on secondary host " + getSecondaryHost() ) ;

              _portNumber = getPortNumber( getSecondaryHost(), getSecondaryDatabaseName(), p_openInfo) ;

              DriverManager.println( "[OB_Database] Trying to connect to secondary database on port " + _portNumber) ;

              super.createConnection( getSecondaryHost(), _portNumber) ;

              processPrivateConnection() ;

              if ( canAcceptConnection( false) )
              {
                  DriverManager.println( "[OB_Database] Successfully connected to secondary database "
                      + getSecondaryDatabaseName() + " on secondary host " + getSecondaryHost() ) ;

                  logToDatabase() ;
                  notifySecondaryServer() ;

                  /* Re-fetch the database encoding */
                  fetchDatabaseEncoding() ;

                  _isConnectedToPrimaryServer = false ;
                  result = true ;
              }
              else
              {
                  DriverManager.println( "[OB_Database] Database " + getSecondaryDatabaseName()
                      + " on secondary host " + getSecondaryHost() + " is currently busy and does not accept new connections") ;

              }

              return result ;
          }


          protected void reconnect() throws java.sql.SQLException
          {
              DriverManager.println( "[OB_Database] *** Try to reconnect After connection failure ***") ;

              createConnection() ;
          }

          /*
           * Queries the database server to see if it is accepting new connections.
           * On the primary connection, the secondary server information sent back
           * by the server is also read (once) to set up failover support.
           */
          private boolean canAcceptConnection( boolean p_isPrimaryConnection) throws java.sql.SQLException
          {
              boolean result = true ;

              try
              {
                  prepareDictionary() ;
                  addDictionaryPair( "action", "call_checkcanconnect") ;
                  sendBuffer() ;
                  readResult() ;

                  String values = (String) resultValueForKey( "result") ;

                  if (    ( values != null)
                       && ( values.equalsIgnoreCase( "NO" ) || values.equalsIgnoreCase( "YES") ) )
                  {
                      if ( values.equalsIgnoreCase( "NO") )
                      {
                          result = false ;
                      }

                      if ( p_isPrimaryConnection && ! _isSecondaryInfoSet)
                      {
                          boolean supportsFailover = processSecondaryInfo( (String) resultValueForKey( "secondaryHost"),
                              (String) resultValueForKey( "secondaryDatabase")) ;

                          setSupportsFailover( supportsFailover) ;
                          _isSecondaryInfoSet = true ;
                      }
                  }

                  return result ;
              }
              catch ( java.io.IOException e)
              {
                  throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                                   "08006",
                                                   ERR_COMMUNICATION) ;
              }
          }

	protected	void logToDatabase()
    throws java.sql.SQLException
	{
        try
        {
            prepareDictionary() ;
            addDictionaryPair("action", "call_register") ;

            addDictionaryPair("usersAllowed", "1000") ;
            addDictionaryPair("dblogin", _databaseLogin) ;
            addDictionaryPair("dbpassword", _databasePassword) ;
            addDictionaryPair("userlogin", _databaseLogin) ;
            addDictionaryPair("hostName", getHost()) ;
			addDictionaryPair("databaseName", getDatabaseName()) ;

			String	appNameValue ;
			if (_appName != null && !_appName.equals("")) {
				if(_appName.equalsIgnoreCase("wo")) {
					appNameValue = "WEBAPP:WebObjects_JDBC" ;
				}
				else if(_appName.equals("rb")) {
					appNameValue = "RADB1023102" ;
				}
				else if(_appName.equals("rs")) {
					appNameValue = "RADS1023102" ;
				}
				else {
					appNameValue = _appName;
				}
			}
			else {
				appNameValue = "JDBC";
			}
			addDictionaryPair( "softwareId", appNameValue);

			String processIdString = null;
			try {
				processIdString = java.net.InetAddress.getLocalHost().getHostAddress();
				// this is actually not the process Id but the local host address
			} catch (java.net.UnknownHostException iee) {
				processIdString = "";
			}
			addDictionaryPair( "processId", processIdString);

			sendBuffer() ;
			readResult() ;

			String values = (String) resultValueForKey("result") ;
			if (values == null)
               throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                                "08006",
                                                ERR_COMMUNICATION ) ;

			if (values.equals("failed"))
            {
				int errorType = Integer.parseInt((String) resultValueForKey("error"));
				throw new java.sql.SQLException( getErrorMessage( errorType),
                                                 "08004",
                                                 errorType) ;
			}

			DriverManager.println( "[OB_Database] Successfully logged in...") ;

			/* Fetch the version of the database server */
			String databaseMajorVersion = (String) resultValueForKey("major_version") ;
			String databaseMinorVersion = (String) resultValueForKey("minor_version") ;

			try
			{
				// make sure that NumberFormatException is not thrown
				// in case the values are not set
				if (databaseMajorVersion != null)
				{
					DATABASE_VERSION = databaseMajorVersion + databaseMinorVersion ;

					int index = databaseMajorVersion.indexOf( '.') ;

					if ( index != -1)
					{
						DATABASE_MAJOR_VERSION = Integer.parseInt( databaseMajorVersion.substring( 0, index)) ;
						DATABASE_MINOR_VERSION = Integer.parseInt( databaseMajorVersion.substring( index+1)) ;
					}
					else
						DATABASE_MAJOR_VERSION = Integer.parseInt( databaseMajorVersion) ;
				}
			}
            catch (Exception e)
            {
            }
        }
        catch (java.io.IOException e)
        {
             throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                              "08006",
                                               ERR_COMMUNICATION) ;
        }
	}

	/**
	 * Tells the secondary server that this client connected to it as the
	 * alternate connection after a failover.
	 */
	private void notifySecondaryServer()
        throws java.sql.SQLException
	{
        try
        {
            prepareDictionary();
            addDictionaryPair("action", "call_alternateConnection");
            sendBuffer();
            readResult();
        }
        catch (java.io.IOException e)
        {
             throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                              "08006",
                                               ERR_COMMUNICATION) ;
        }
	}

	private boolean processSecondaryInfo( String p_secondaryHost, String p_secondaryDatabase)
	{
		boolean result = false ;

            DriverManager.println("[OB_Database] Trying to set secondary connection on host " + p_secondaryHost
                                  + " for database '" + p_secondaryDatabase + "'") ;

            if ( (p_secondaryHost == null) || p_secondaryHost.equals(""))
            {
                return result ;
            }
            else if ( p_secondaryHost.equals( "127.0.0.1" ) )
            {
                p_secondaryHost = super.getHost() ;
                DriverManager.println("[OB_Database] Secondary host is mapped to " + p_secondaryHost) ;
            }

            setSecondaryHost( p_secondaryHost ) ;


            if ( (p_secondaryDatabase == null) || p_secondaryDatabase.equals(""))
            {
                return result ;
            }


            setSecondaryDatabaseName( p_secondaryDatabase ) ;
            result = true ;

		return result ;
	}


   /**
	 * Get's the encoding used by the database server and fills two protected
	 * variables:
	 * _javaEncodingName
	 * _databaseEncodingType
		 */
	protected	void fetchDatabaseEncoding()
    throws java.sql.SQLException
	{
        try
        {
            prepareDictionary();
            addDictionaryPair("action", "call_getencoding");
            sendBuffer();
            readResult();

            String databaseEncoding = (String) resultValueForKey("encoding");

            if (databaseEncoding == null)
            {
                throw new java.sql.SQLException( getErrorMessage( ERR_NO_ENCODING),
                                                "08006",
                                                ERR_NO_ENCODING ) ;
            }

            _javaEncodingName = OB_EncodingUtilities.getJavaEncoding(databaseEncoding);
            _databaseEncodingType = OB_EncodingUtilities.getDatabaseEncodingType(databaseEncoding);

            DriverManager.println("[OB_Database] Successfully got the database encoding: " + databaseEncoding);
        }
        catch (java.io.IOException e)
        {
             throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                              "08006",
                                               ERR_COMMUNICATION) ;
        }
	}

	protected void processPrivateConnection()
        throws java.sql.SQLException
	{
            try
            {
                prepareDictionary();
                addDictionaryPair("action", "privateConnection");
                sendBuffer();
                readResult();

                String result = (String) resultValueForKey("result") ;

                if (result == null)
                {
                    throw new java.sql.SQLException( getErrorMessage(ERR_ENCRYPTION),
                                                     "08006",
                                                     ERR_ENCRYPTION ) ;
                }

                if (result.length() == 255)
                {
                    try
                    {
                        _bufferedStream.setPrivateEncryptionMap(result.getBytes("ISO8859_1"));
                    }
                    catch (java.io.UnsupportedEncodingException e)
                    {
                        throw new java.sql.SQLException( getErrorMessage(ERR_ENCRYPTION),
                                                         "22000",
                                                         ERR_ENCRYPTION ) ;
                    }
                }
            }
            catch (java.io.IOException e)
            {
                 throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                                  "08006",
                                                   ERR_COMMUNICATION) ;
            }
	}


  	// Overide from Connection class
	public void close() throws java.sql.SQLException
	{
        boolean	wasConnected = _isConnected ;

        super.close() ;

        /* If some client application did a getBlob() and then a connection.close()
		   w/o closing the BLOB stuff, we still have to reset the _blobDatabase
		   variable to null */
		if ( _blobDatabase != null)
		{
		    _blobDatabase.close() ;
		    _blobDatabase = null ;
		}

        /* To cover this scenario: A Statement.executeQuery() was done but a
           Statement.close() was not done. */
          _statement = null ;

        if ( wasConnected)
            DriverManager.println("[OB_Database] Successfully disconnected after close()...") ;
	}


	protected	String	getErrorMessage(int errorType)
	{
		String	errorMessage ;

		switch(errorType) {
	    case OB_Database.ERR_DBSUSRLIM:
			errorMessage = "The user limit has been exceeded." ;
			break ;

	    case OB_Database.ERR_INCORRECT_LOGIN:
			errorMessage = "Your login and password are not valid." ;
			break ;

	    case OB_Database.ERR_ENCRYPTION:
			errorMessage = "Encoding mode requested but no sent by the database server" ;
			break ;

	    case OB_Database.ERR_NO_ENCODING:
			errorMessage = "Encoding mode requested but no sent by the database server" ;
			break ;

	    default:
	    	errorMessage = super.getErrorMessage( errorType) ;
	    	break ;
		}

        return	errorMessage ;
	}


   /**
     * Writes a dictionary element to our output stream.
     *
     * @param	key                                   the name of the element
     * @param	list                                  the OB_Vector to add to our dictionary
     *
     * @exception java.io.IOException
     */
	protected	void	addDictionaryPair(String key, OB_Vector list)
    throws java.io.IOException
	{
		_bufferedStream.writeToken(key);
		_bufferedStream.writeToken(list);
	}


   /**
     * Writes a dictionary element to our output stream.
     *
     * @param	key                                   the name of the element
     * @param	value                                 the byte[] to add to our dictionary
     *
     * @exception java.io.IOException
     */
	protected	void	addDictionaryPair(String key, byte[] value)
    throws java.io.IOException
	{
		_bufferedStream.writeToken(key) ;
		_bufferedStream.writeToken(value) ;
	}


    /**
     * Writes a data request for the given action, followed by the data itself.
     *
     *
     * @exception java.io.IOException
     */
	protected	void	prepareData(byte[] data, int length, String action)
    throws java.io.IOException
	{
		_bufferedStream.writeToken("|data|") ;  // resId that doesn't match any uniqueID

		_bufferedStream.writeToken(action) ;	// action
		_bufferedStream.writeToken("") ;        // nothing
		_bufferedStream.writeToken(data, length) ;  // BLOB
	}

	public String ob_insertBinary(byte[] data)
	throws java.sql.SQLException
	{
		return ob_insertBinary(data, data.length);
	}


	public synchronized String ob_insertBinary(byte[] data, int length)
    throws java.sql.SQLException
	{
    	try
        {
            prepareData(data, length, "call_insertFile");
            sendBuffer();
            readResult();
		}
        catch (java.io.IOException e)
        {
             throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                              "08006",
                                               ERR_COMMUNICATION) ;
        }

        return (String) resultValueForKey("result");
	}

  	/**
	   * Converts the SQL command into the form sent to the database server:
	   * a String is encoded into a byte[], anything else is used as is.
	   *
	   * @param  p_sqlObject the SQL command to execute. Either String or OB_Vector
	   */
	public void ob_makeCommand( Object p_sqlObject)
	    throws java.sql.SQLException
	{
		if ( p_sqlObject instanceof String)
		{
			try
			{
                /* Change the string to an "allowed transformed key": */
                switch ( _databaseEncodingType)
                {
                    case OB_EncodingUtilities.NonLossyASCIIEncoding:
                        setSqlCmd( ("'" + OB_EncodingUtilities.toNonLossyASCII( (String) p_sqlObject) + "'").getBytes( "ISO8859_1")) ;
                        break ;

                    default:
                        setSqlCmd( ((String) p_sqlObject).getBytes( _javaEncodingName) ) ;
                        break ;
                }

                _isSQLCmdString = true ;
            }
			catch (Exception e)
			{
				throw new java.sql.SQLException(e.getMessage(), "22000") ;
			}
		}
		else
        {
            setSqlCmd( p_sqlObject ) ;
			_isSQLCmdString = false ;
		}
	}


	public synchronized void ob_commitTransaction()
		throws java.sql.SQLException
	{
		if ( _isTransactionActive )
		{
			// need to wait until the transaction is done
			while ( isBusy() )
			{
				try
				{
					DriverManager.println( Thread.currentThread().getName()
						+ " goes to sleep in DatabaseConnection.ob_commitTransaction()") ;
					wait() ;
					DriverManager.println( Thread.currentThread().getName()
						+ " wakes up DatabaseConnection.ob_commitTransaction()") ;
				}
				catch ( java.lang.InterruptedException e)
				{
				}
			}

			try
			{
				ob_makeCommand( "COMMIT ") ;
				ob_executeCommand( null) ;
			}
			finally
			{
				_isTransactionActive = false ;
				setNeedToStartTransaction( true) ;
			}
		}
	}


  	public synchronized void ob_rollbackTransaction()
    throws java.sql.SQLException
	{
		if ( _isTransactionActive)
		{
			// need to wait until the transaction is done
			while ( isBusy() )
			{
				try
				{
					DriverManager.println( Thread.currentThread().getName()
						+ " goes to sleep in DatabaseConnection.ob_rollbackTransaction()") ;
					wait() ;
					DriverManager.println( Thread.currentThread().getName()
						+ " wakes up DatabaseConnection.ob_rollbackTransaction()") ;
				}
				catch ( java.lang.InterruptedException e)
				{
				}
			}

			try
			{
				ob_makeCommand( "ROLLBACK ") ;
				ob_executeCommand( null) ;
			}
			catch ( java.sql.SQLException e)
			{
				// A failed rollback is not reported to the client
				return ;
			}
			finally
			{
				_isTransactionActive = false ;
				setNeedToStartTransaction( true) ;
			}
		}
  	}


	public void setNeedToStartTransaction( boolean p_needToStartTransaction)
	    throws java.sql.SQLException
	{
		_needToStartTransaction = p_needToStartTransaction ;
	}


    public boolean isBusy()
    {
        return _statement != null ;
    }

	/**
	   * Handles all the SQL commands and transaction's query.
	 * Creates the OB_Stream(the dictionary), send the dictionary and receives
	 * the first chunck (or reads sequentially if only one socket)
		 * Each socket must have their own private keys (encryption).
	 *
	 * @param  statement  ObStatement used for output
		 */
    public void ob_executeCommand(ObStatement statement)
	    throws java.sql.SQLException
	{
		String      values = null ;
		long        timeOut = _timeOutInMilliSec ;
        boolean     keepOnLooping = true ;

        _statement = statement ;

        while (keepOnLooping)
        {
            try
            {
                if ( ( _needToStartTransaction)
                        && ( statement.isUpdateQuery() ) )
                {
                    prepareDictionary() ;
                    addDictionaryPair("action", "call_executeSQL") ;

                    if ( ( (ObConnection )statement.getConnection()).isPassiveTransaction() )
                    {
                        addDictionaryPair("SQLCommand", "START PASSIVE TRANSACTION ") ;
                    }
                    else
                    {
                        addDictionaryPair("SQLCommand", "START TRANSACTION ") ;
                    }

                    sendBuffer() ;
                    readResult() ;

                    _needToStartTransaction = false ;
                    _isTransactionActive = true ;
                }

                prepareDictionary() ;
                addDictionaryPair("action", "call_executeSQL") ;

                if ( _isSQLCmdString)
                {
                    addDictionaryPair("SQLCommand", (byte[]) getSqlCmd()) ;
                }
                else
                {
                    addDictionaryPair("SQLCommand", (OB_Vector) getSqlCmd()) ;
                }

                sendBuffer() ;
                readResult() ;

                keepOnLooping = false ;
            }

            catch(java.io.IOException e)
            {
                 if ( ! _isTransactionActive)
                 {
                    try
                    {
                        reconnect() ;

                        /* The transient variables of our ObResultSet and ObStatement
                             might be null (e.g. cached stuff). Thus, we do have to let the
                             statement do the initialization. */
                        _statement = statement ;
                        _statement.initStatement() ;
                    }
                    catch (java.sql.SQLException e2)
                    {
                       if (  ( _timeOutInMilliSec != 0L)
                            && ( timeOut < RECONNECT_SQL_TIMEOUT ) )
                       {
                            if ( timeOut < 0L)
                            {
                                throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                                                 "08006",
                                                                  ERR_COMMUNICATION) ;
                            }
                            else
                            {
                                sleepBeforeReconnecting( timeOut) ;
                            }
                        }
                        else
                        {
                            sleepBeforeReconnecting( RECONNECT_SQL_TIMEOUT) ;
                        }

                        timeOut -= RECONNECT_SQL_TIMEOUT ;
                        continue ;
                    }
                }
                else
                {
                    throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                        									 "08006",
                                                      ERR_COMMUNICATION) ;
                }
           }
      }

      if ( statement != null)
      {
            if  ( ( values = (String) resultValueForKey( "error") ) != null)
            {
                _statement = null ;

                notifyAll() ;

				if(getSqlCmd() != null) {
                    throw new java.sql.SQLException(
                            values + "\nSQL: " + getSQLCommand( getSqlCmd()),
                        "42000");
				}
            }

            if  ( ( values = (String) resultValueForKey("tables")) != null)
            {
                // We have rows... inform the statement and wait for chunk
                statement.initStatement();

                _lock = new byte[0];

                statement.setColumnsReturned( statement.getTableNames().addElementFromString( values) ) ;

                values = (String) resultValueForKey( "titles") ;
                statement.getColumnNames().addElementFromString(values) ;

                // Type of target
                statement.setTargetTypes( (String) resultValueForKey( "columnTypes") ) ;

                if ( ( values = (String) resultValueForKey( "count") ) != null)
                {
                    statement.setRowsAffected( Integer.parseInt(values)) ;
                }
                else
                {
                    statement.setRowsAffected( 0) ;
                }

                values = (String) resultValueForKey( "precision") ;
                statement.setColumnPrecisions( values) ;

                getChunkFromServer() ;

                statement.getFirstChunk() ;

                if ( statement.getReadMoreResult() )
                {
                    // More result may come: fetch the remaining chunks in a separate thread
                    _chunkFetcherThread = new Thread( this) ;
                    _chunkFetcherThread.start() ;

                    // Give the chunk fetcher thread a chance to start
                    Thread.yield() ;

                    // The chunk fetcher thread releases the statement when done
                    return ;
                }
            }
            else if ( ( values = (String) resultValueForKey( "parameter")) != null)
            {
                statement.setRowsAffected( Integer.parseInt(values)) ;
                statement.setQuery( false) ;     // not a result set
            }
            else
            {
                statement.setRowsAffected( -1) ;
                statement.setQuery( false) ;     // not a result set
            }

            _statement = null ;
        }

        notifyAll() ;
    }


/********************************************************************
  *
  * Reads the next chunk for the ResultSet of a statement.
  */
	public synchronized void run()
    {
        // close() lets go of the statement, and may do so while its chunks arrive
        ObStatement statement = _statement ;

        try
        {
            while ( _statement.getReadMoreResult() )
            {
                getChunkFromServer() ;
            }
        }
        catch ( java.lang.Exception e)
        {
            // The reader waiting on the last chunk is woken, and gets the error after its rows
            synchronized (_lock)
            {
                if ( statement != null)
                {
                    statement.setChunkError( (e instanceof java.sql.SQLException) ? (java.sql.SQLException) e
                        : new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION), "08006", ERR_COMMUNICATION)) ;
                    statement.setReadMoreResult( false) ;
                }
                _lock.notifyAll() ;
            }
        }

        _statement = null ;

        notifyAll() ;
    }


  	/**
     * Get the BLOB from the database and returns it as a byte[].
     * Does that by having its own connection to the database.
     *
     * @param	blobIdentifier				the identifier needed to retrieve the BLOB
     * @return a byte[] representing the BLOB
     */
	public synchronized byte[] ob_retrieveBinary( String blobIdentifier)
	throws java.sql.SQLException
	{
        if ( _blobDatabase == null)
        {
            String host = null ;

            if ( _isConnectedToPrimaryServer)
            {
                host = getHost() ;
            }
            else
            {
                host = getSecondaryHost() ;
            }

            _blobDatabase = new OB_Blob( host, _portNumber) ;
        }

        return	_blobDatabase.ob_retrieveBinary( blobIdentifier) ;
	}


    /**
     * Prepares a dictionary and sends 'action'='abort' keypair.
     * This will tells to the server that it must absolutly stops.
     */
  	public synchronized void ob_abort()
    throws java.sql.SQLException
	{
		try
        {
            prepareDictionary();
            addDictionaryPair("action", "abort");
            sendBuffer();
			readResult() ;
		}
        catch (java.io.IOException e)
        {
             throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                              "08006",
                                               ERR_COMMUNICATION) ;
        }
	}

	public void getChunkFromServer()
        throws java.sql.SQLException
	{
		byte[]	data ;
		String	action ;

		try
		{
			prepareDictionary() ;
			addDictionaryPair("action", "ready") ;
			sendBuffer() ;
			readResult();
		}
		catch(java.io.IOException e)
		{
             throw new java.sql.SQLException( getErrorMessage( ERR_COMMUNICATION),
                                              "08006",
                                               ERR_COMMUNICATION) ;
		}

		synchronized (_lock)
		{
			if( (data = (byte[])resultValueForKey("data")) != null)
			{
				// Pass the chunk to the statement
				_statement.addChunk( data);

				// Let the statement retrieve the first chunk and ...
				_lock.notifyAll() ;
				_lock = data ;

				// Keep track if we have more result
				if(((action = (String) resultValueForKey("action")) != null) && (action.equals("more")))
					_statement.setReadMoreResult( true) ;
				else
					_statement.setReadMoreResult( false) ;
			}
            else
            {
                 _statement.setReadMoreResult( false) ;
                 _lock.notifyAll();
            }
		}
	}

	/* T I M E - O U T    M E T H O D S */

    	/**
	   * Tells the driver to use a new time-out value
	   *
	   * @param timeOutInMilliSec the time-out time in milliseconds
	   */
      public void setTimeOut( long timeOutInMilliSec)
      {
          _timeOutInMilliSec = timeOutInMilliSec ;
      }

	public static long getNumberOfMilliseconds( long second)
	{
	    return OB_Database.TIME_DIFFERENCE + second * 1000 ;
	}

    /* B L O B        M E T H O D S */
	public String getStringFromBlob( String pointer)
	    throws java.sql.SQLException
	{
		String blobAsString = null ;

		byte[] blob = ob_retrieveBinary( pointer) ;

		if ( blob != null)
		{
            try
            {
                switch ( _databaseEncodingType)
                {
                    case OB_EncodingUtilities.NonLossyASCIIEncoding:
                        blobAsString = OB_EncodingUtilities.getStringNonLossyEncoding( blob, 0, blob.length) ;
                        break ;

                    default:
                        blobAsString = new String( blob, _javaEncodingName) ;
                }
            }
            catch ( java.io.IOException e)
            {
                throw new java.sql.SQLException( e.getMessage(), "22000") ;
            }
		}

        return blobAsString ;
	}

	private String getSQLCommand(Object sqlCmd)
	{
		StringBuffer	   valueToOutput = new StringBuffer( 256) ;
		OB_Vector          vector ;

		if(_isSQLCmdString) {
			if(sqlCmd instanceof byte[]) {
				valueToOutput.append(new String((byte[]) sqlCmd)) ;
			}
			else {
				valueToOutput.append(sqlCmd) ;
			}
		}
		else {
			vector = (OB_Vector) sqlCmd ;
			int size = vector.size() ;
            Object aToken = null;

			for(int i = 1 ; i < size ; i += 1)
            {
                aToken = vector.elementAt(i);

                if(aToken instanceof byte[])
                {
                    aToken = new String((byte[]) aToken);
                }

				valueToOutput.append(aToken);
            }
		}

		return valueToOutput.toString();
	}


    /*
     * Appends the SQL command to a log file, for debugging purposes
     */
    public static void printSQLCommandToFile(String sql)
    {
        try
        {
            java.io.FileWriter writer = new java.io.FileWriter("/tmp/jdbclog.txt", true);
            writer.write(sql);
            writer.write("\n");
            writer.flush();
            writer.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


  	// Properties' accessors
    public String getDatabaseName()
    {
      return _databaseName ;
    }

  	public void setDatabaseName(String p_databaseName)
  	{
  	    _databaseName = p_databaseName ;
  	}

  	public String getDatabaseLogin()
    {
      return _databaseLogin ;
    }

    public String getDatabasePassword()
    {
        return _databasePassword ;
    }

  	public String getJavaEncodingName()
    {
      return _javaEncodingName ;
    }

    public int getDatabaseEncodingType()
    {
      return _databaseEncodingType ;
    }

    public Object getSqlCmd()
    {
        return _sqlCmd;
    }

    public void setSqlCmd( Object p_sqlCmd)
    {
        _sqlCmd = p_sqlCmd;
    }

    public String getSecondaryDatabaseName()
    {
        return _secondaryDatabaseName;
    }

    public void setSecondaryDatabaseName( String p_secondaryDatabaseName)
    {
        _secondaryDatabaseName = p_secondaryDatabaseName;
    }


    public String getSecondaryHost()
    {
        return _secondaryHost;
    }

    public void setSecondaryHost( String p_secondaryHost)
    {
        _secondaryHost = p_secondaryHost;
    }

    public boolean supportsFailover()
    {
        return _supportsFailover;
    }

    public void setSupportsFailover( boolean p_supportsFailover)
    {
        _supportsFailover = p_supportsFailover;
    }




    /* URL-based attributes */
    protected boolean _supportsFailover = false;


    /* Variable initialization */
	protected boolean _isSecondaryInfoSet = false ;
	protected boolean _isConnectedToPrimaryServer = true ;
	protected String _secondaryHost ;
	protected String _secondaryDatabaseName ;

}
