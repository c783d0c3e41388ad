package com.solsavia.jdbc;

import com.solsavia.net.OB_Database;
import com.solsavia.util.OB_EncodingUtilities;
import com.solsavia.util.OB_IntVector;
import com.solsavia.util.OB_Vector;

import java.io.UnsupportedEncodingException;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

// A factory for results from queries.  The driver creates
// SQL statements for interacting with the database.
public class ObStatement implements Statement
{   
    // database connection object
    protected OB_Database _databaseConnection;
    
    // The connection currently in use by this statement.
    protected ObConnection _connection;
    
    // The result set for the current statement.
    protected ObResultSet   _resultSet      = null;
    
    // The warnings for the current statement.
    protected SQLWarning    _warnings       = null;
    
    /**
    *  This field will be set to be equal to the current Thread that enters
    *  execute().
    */
    protected Thread    _runningThread  = null;
    
    /**
    *  Query flag: whether or not the latest query was a query or not.
    */
    protected boolean   _isQuery        = true;
    
    /**
     * Flag indicating whether all rows of the result set have been read or not.
     */
    protected boolean _readMoreResult;
    
    /**
     * The error that stopped the remaining chunks from being read, or null.
     */
    protected SQLException _chunkError;
    
   /**
    *  Update flag: whether or not this statement is an
    *  update query or not.
    */
    protected boolean   _isUpdateQuery  = false;
    
    // True when the last navigation over the rows moved forward.
    private boolean	_navigationWasNext;
    /**
    *  A vector of table names, one per column.
    */
    protected OB_Vector      _tableNames;
    
    /**
    *  A vector of column names, in the order they appear by default.
    */
    protected OB_Vector      _columnNames;
    
    /**
    *  A vector of column precisions
    */
    protected OB_Vector      _columnPrecisions;
    
    /**
    *  A vector with the values of the current row, one per column.
    */
    protected OB_Vector      _bindVariables;
    
    /**
    * An array of byte array.  Each byte array contains a chunk from the
    * database.
    **/ 
    protected OB_Vector _arrayOfChunks;
    
    /**
    * A vector of batched commands.
    */
    protected OB_Vector _listOfBatchedCommand     = null;
    
    /**
    *  Each element corresponds to a column, the value will contain the
    * max number of characters on the longest line.
    */
    protected OB_IntVector   _columnWidths;
    
    /**
    *    Indicates the desired target type for each column
    */
    protected String    _targetTypes;
    
    /**
    *   Name of the java encoding.
    */
    protected String    _encodingName;
    
    /**
    * A array of bytes, used to store the data from the current chunk
    * that is being processed.
    */ 
    protected byte[] _resultData;
    
    /**
    *   Encoding type
    */
    protected int       _encodingType;
    
    /**
    *  The number of columns returned.
    */
    protected int       _columnsReturned;
    
    /**
    *  The number of resulting rows affected.
    */
    protected int       _rowsAffected;
    
    /**
    *  Current parse position of the result we're getting.
    */
    protected int       _readPosition;
    
    /**
    *  Current chunk that we're processing, used to parse the result.
    */
    protected int       _currentChunkIndex;
    
    
    /**
     * Keep track of the current row
     */
    protected int _currentRowIndex;
    
    /**
    *  The maximum size of a field for a query
    */
    protected int    _maxFieldSize;
    
    /**
     * A value that determines the fetch size used for a query.
     * For now its ignored.
     */
    protected int _fetchSize = 0;
    
    /**
     * The maximum number of rows a select query returns; 0 means no limit.
     */
    protected int _resultSetMaxRows = 0;
    
    /**
     * A value that determines the fetch direction used for a query.
     * For now we dont do anything with it.
     */
    protected int _fetchDirection = ResultSet.FETCH_FORWARD;
    
     /**
      * A value that determines the ResultSet type used for a query.
      * For now we dont do anything with it.
      */
    protected int _resultSetType;
    
     /**
      * A value that determines the ResultSet Concurrency used for a query.
      * For now we dont do anything with it.
      */
    protected int _resultSetConcurrency;
    
    /**
    *  Non-public Statement constructor
    */    
    ObStatement(ObConnection p_connection)
    {
        _connection = p_connection;
        _databaseConnection = p_connection.getDatabaseConnection();     

        _maxFieldSize   = 0;
         
        _tableNames      = new OB_Vector(32);
        _columnNames     = new OB_Vector(32);
        _bindVariables   = new OB_Vector(32);
        _arrayOfChunks   = new OB_Vector(8);
        _columnWidths    = new OB_IntVector(32);
        // The encoding is read once here, so every result this statement decodes uses the
        // connection's setting at creation time.
        _encodingName    = _databaseConnection.getJavaEncodingName();
        _encodingType        = _databaseConnection.getDatabaseEncodingType();
        // close() undoes this registration.
        p_connection.registerStatement(this);
    }

    ObStatement(ObConnection connection,int p_resultSetType,int p_resultSetConcurrency)
    {
        this(connection);
        _resultSetType = p_resultSetType;
        _resultSetConcurrency = p_resultSetConcurrency;
    }

	/**
	* Gives a hint as to the direction in which the rows in the
	* <code>ResultSet</code> objects of this statement will be processed.
	*
	* @param direction the initial direction for processing rows
	* @exception SQLException if the direction is not one of
	* 			<code>FETCH_FORWARD</code>, <code>FETCH_REVERSE</code> or
	* 			<code>FETCH_UNKNOWN</code>
	* @see Statement#setFetchDirection
	* @see java.sql.ResultSet#FETCH_FORWARD
	* @see java.sql.ResultSet#FETCH_REVERSE
	* @see java.sql.ResultSet#FETCH_UNKNOWN
	**/ 
    public void setFetchDirection(int direction) throws SQLException
    {
        if (direction == ResultSet.FETCH_UNKNOWN
            || direction == ResultSet.FETCH_REVERSE
            || direction == ResultSet.FETCH_FORWARD)
        {
            _fetchDirection = direction;
        } 
        else
        {
            throw new SQLException("Unknown fetch direction type.","23000");
        }
        
    }
    
	/**
	* Returns the direction for fetching rows from
	* database tables that is the default for result sets
	* generated from this <code>Statement</code> object.
	*
	* @return the default fetch direction for result sets generated
	*          from this <code>Statement</code> object
	* @see Statement#setFetchDirection
	*/
    public int getFetchDirection() throws SQLException
    {
        return _fetchDirection;
    }
    
	/**
	* Gives the JDBC driver a hint as to the number of rows that should
	* be fetched from the database when more rows are needed.
	* The number of rows specified only affects result sets created from
	* this statement.
	*
	* If the value specified is zero, then the hint is ignored.
	* The default value is zero.
	*
	* @param rows the number of rows to fetch
	* @exception SQLException if the
	* 			condition 0 <= rows <= <code>this.getMaxRows()</code> not satisfied.
	* @see Statement#getFetchSize
	*/
    public void setFetchSize(int rows) throws SQLException
    {
        if (rows < 0)
        {
            throw new SQLException("Invalid value sent to setFetchSize(). The value can't be less than 0","23000");
        } 
        else if ((getMaxRows() != 0) && (rows > getMaxRows()))
        {
            throw new SQLException("Invalid value sent to setFetchSize(). The value can't be greater than getMaxRows()","23000");
        }
        
        _fetchSize = rows;
    }
    
	/**
	* Returns the number of result set rows that is the default
	* fetch size for result sets
	* generated from this <code>Statement</code> object.
	*
	* @return the default fetch size for result sets generated
	*          from this <code>Statement</code> object
	* @see Statement#setFetchSize
	*/
    public int getFetchSize() throws SQLException
    {
        return _fetchSize;
    }
    
	/**
	* Retrieves the result set concurrency.
	* This value is set at the time this
	* <code>Statement</code> object is created.
	*
	* @return the result set concurrency
	* @see Statement
	*/
    public int getResultSetConcurrency() throws SQLException
    {
        return _resultSetConcurrency;
    }
    
	/**
	* This method returns the type of result set produced by
	* this <code>Statement</code> object.
	* This value is set at the time this
	* <code>Statement</code> object is created.
	*
	* @return type of result set
	* @see Statement
	*/
    public int getResultSetType() throws SQLException
    {
        return _resultSetType;
    }
    
	/**
	 * Adds a SQL command to the current batch of commmands for this
	 * <code>Statement</code>object. This method is optional.
	 *
	 * @param sql typically this is a static SQL INSERT or UPDATE statement
	 * @exception SQLException if a database access error occurs, or the
	 * driver does not support batch statements
	 * @see UnsupportedOperationException
	 */
    public synchronized void addBatch(String sql) throws SQLException
    {
        if (_listOfBatchedCommand == null)
        {
            _listOfBatchedCommand = new OB_Vector(12);
        }
        
        _listOfBatchedCommand.addElement(sql);
    }
    
    /**
     * Makes the set of commands in the current batch empty. This method is
     * optional.
     * @exception SQLException if a database access error occurs, or the
     * driver does not support batch statements
     * @see UnsupportedOperationException
     */
    public synchronized void clearBatch() throws SQLException
    {
        if (_listOfBatchedCommand != null)
        {
            _listOfBatchedCommand.removeAllElements();
        }
    }
    
	/**
	 * Submit a batch of commands to the database for execution.
	 * This method is optional.
	 *
	 * @return an array of update counts containing one element for each
	 * command in the batch.  The array is ordered according
	 * to the order in which commands were inserted into the batch.
	 * @exception SQLException if a database access error occurs, or the
	 * driver does not support batch statements
	 * @see UnsupportedOperationException
	 */
    public synchronized int[] executeBatch() throws SQLException
    {
        int[] result    = null;
        
        if (_listOfBatchedCommand == null)
        {
            // If nothing was ever batched, the result is an empty array.
            result = new int[0];
        } 
        else
        {
            // Running the batch empties it, also when a command fails.
            int size    = _listOfBatchedCommand.size();
            result      = new int[size];
            
            // Perform the operation.
            int i = 0;
            try
            {
                for (i = 0; i < size; i++)
                {
                    result[i] = executeUpdate((String) _listOfBatchedCommand.elementAt(i));
                }
            } 
            catch (SQLException e)
            {
                // i is the index of the failing command, so the exception carries the counts of
                // the commands before it. A failure on the third command reports two counts.
                int[] exceptionArray = new int[i];
                
                System.arraycopy(result,0,exceptionArray,0,i);
                
                throw new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), exceptionArray, e);
            }        
            finally
            {
                clearBatch();
            }
        }
        
        return result;
    }

    public Connection getConnection() throws SQLException
    {
          return _connection;
    }
        
    //-----------------------------------------------------------------------
    // Execution!
        
    /**
    * ADT Method - executes a query and returns a result set.
    *
    * @param sql Query to execute
    * @return the result set
    */
    public synchronized ResultSet executeQuery(String sql)
    throws SQLException
    {
        _isUpdateQuery = false;
        if (!execute(sql))
        {
            throw new SQLException("Non-query sent to executeQuery().", "2A000");
        }
        return _resultSet;
    }
    
    /**
    * ADT Method - executes an update or None and returns the number of rows
    * affected.
    *
    *
    * @param sql Query to execute
    * @return number of rows affected
    */
    public synchronized int executeUpdate(String sql)
    throws SQLException
    {
        _isUpdateQuery = true;
        if (execute(sql))
        {
            throw new SQLException("Query sent to executeUpdate().", "2A000");
        }
        return _rowsAffected;
    }
    
    //-----------------------------------------------------------------------
    // Closure

    /**
    * Release this Statement's DB and JDBC resources, but not the object
    * itself. Also close the current result set.
    */
    public void close()
    throws SQLException
    {
        // While the result is still being read from the server, that transfer is aborted before
        // the result set is closed.
        if (_readMoreResult)
        {
            _databaseConnection.ob_abort();
        }
        closeResultSet();
        _databaseConnection = null;
        // Setting _connection to null stops a repeated close from unregistering the statement
        // again.
        if (_connection != null)
        {
            _connection.unregisterStatement(this);
            _connection = null;
        }
    }

    //-----------------------------------------------------------------------
    // Feature Support
    
    /**
    * ADT Method - gets the maximum number of bytes allowed from a field
    *
    * @return the current setting
    */
    public int getMaxFieldSize()
    throws SQLException
    {
        return _maxFieldSize;
    }
    
    /**
    * ADT Method - set the maximum number of bytes allowed from a field
    *
    * @param max Max character size field
    */
    public void setMaxFieldSize(int max)
    throws SQLException
    {
        _maxFieldSize = max;
     }
    
    /**
    * ADT Method - gets the maximum number of rows in a result set
    *
    * @return the current setting
    */
    public int getMaxRows()
    throws SQLException
    {
        return _resultSetMaxRows;
    }
    
    /**
    * ADT Method - set the maximum number of rows allowed to be one set.
    *
    * @param max Max number of rows
    */
    public void setMaxRows(int max)
    throws SQLException
    {
         _resultSetMaxRows = max;
    }

    /**
    * Escape processing is not supported; the flag is ignored.
    */
    public void setEscapeProcessing(boolean enable)
    throws SQLException
    {
        // Don't do anything yet - we always code for no escape processing.
    }

    /**
    * Returns the query timeout in seconds.
    */
    public int getQueryTimeout()
    throws SQLException
    {
        return _queryTimeOut;
    }
    
    /**
    * The query timeout in seconds.
    */
    protected int _queryTimeOut = 0;
    public void setQueryTimeout(int seconds)
    throws SQLException
    {
        if (seconds < 0)
        {
            throw new SQLException("Invalid value sent to setQueryTimeout(). The value can't be less than 0","23000");
        }
        
        // The connection takes the timeout in milliseconds.
        _queryTimeOut = seconds;     
        // For example, 30 seconds is passed on as 30000.
        _databaseConnection.setTimeOut(seconds * 1000);
    }

    /**
    *  Cancel the current query by closing this statement.
    */
    public void cancel() throws SQLException
    {
        // Cancelling closes the whole statement, not only the running query.
        close();
    }

    /**
    * ADT Method - returns the warnings in this statement.
    *
    * @return the current warnings or null if there are none.
    */
    public SQLWarning getWarnings()
    throws SQLException
    {
        return _warnings;
    }

    /**
    * Clears all the warnings in the result set.
    **/
    public void clearWarnings()
    throws SQLException
    {
        _warnings = null;
    }
    
    /**
    * ADT Method - needed for positioned updates, and as OpenBase doesn't
    * support them, it should never be called.
    *
    * @param name I take care of throwing an error
    *
    * @exception SQLException
    */
    public void setCursorName(String name)
    throws SQLException
    {
        throw new SQLException("OpenBase does not support cursors.", "0A000");
    }

    //-----------------------------------------------------------------------
    // Public Multiple Results Stuff


    /**
    * ADT Method - executes the current statement.
    *
    * @param sql The sql query to execute.
    *
    * @return true if the first statement returned a result, and false
    * if only a count was returned
    *
    * @exception SQLException
    */
    public boolean execute(String sql)
    throws SQLException
    {
        // The row limit is added only to text that starts with "select" in any case; leading
        // spaces keep it off. With a limit of 50, "SELECT * FROM t" becomes "SELECT * FROM t TAIL
        // 50".
        if (_resultSetMaxRows != 0 && sql.toLowerCase().startsWith("select"))
        {
            sql = sql + " TAIL " + _resultSetMaxRows;
        }
        
        setUpdateQueryState(sql);
        return executeObject(sql);
    }


    /**
    * ADT Method - gets current result as a result set.
    *
    * @return the current result set or null
    */
    public ResultSet getResultSet()
    throws SQLException
    {
        return _resultSet;
    }


    /**
    * ADT Method - returns the current result as an update count; if the result
    * is a ResultSet or there are no more results -1 is returned.  It should
    * only be called once per result.
    *
    * @return the current result as an update count; -1 if it is a
    * ResultSet or there are no more results
    *
    * @exception SQLException
    */
    public int getUpdateCount()
    throws SQLException
    {
        int result = -1;

        if (!_isQuery)
        {
            result = _rowsAffected;
        }
        return result;
    }

    /**
    *
    * Closes any current <code>ResultSet</code> object obtained with the
    * method <code>getResultSet</code>. Multiple results are not supported,
    * so this always returns false.
    *
    * @return false
    * @exception SQLException if a database access error occurs
    * @see Statement#execute
    */
    public synchronized boolean getMoreResults()
    throws SQLException
    {
        closeResultSet();
        
        // Rows affected is a write-once variable so we set
        // it to -1 to tell people who care that we don't have
        // any more results.
        _rowsAffected = -1;
         
        return false;
    }
    
    /**
    * Multiple results are not supported; always returns false.
    *
    * @param current one of the following <code>Statement</code> constants
    *        indicating what should happen to current <code>ResultSet</code> objects
    *        obtained using the method <code>getResultSet</code>:
    *        <code>Statement.CLOSE_CURRENT_RESULT</code>,
    *        <code>Statement.KEEP_CURRENT_RESULT</code>, or
    *        <code>Statement.CLOSE_ALL_RESULTS</code>
    * @return false
    * @see #execute
    */
    public boolean getMoreResults(int current)
    throws SQLException
    {
        return false;
    }
    
    /**
    * Auto-generated keys are not supported; always returns null.
    *
    * @return null
    */
    public ResultSet getGeneratedKeys()
    throws SQLException
    {
        return null;
    }
    
    /**
    * Auto-generated keys are not supported; the statement is not
    * executed and 0 is returned.
    *
    * @param sql an SQL statement
    * @param autoGeneratedKeys one of the following constants:
    *  <code>Statement.RETURN_GENERATED_KEYS</code> or
    * <code>Statement.NO_GENERATED_KEYS</code>
    * @return 0
    */
    public int executeUpdate(String sql, int autoGeneratedKeys)
    throws SQLException
    {
        return 0;
    }
    
    /**
    * Auto-generated keys are not supported; the statement is not
    * executed and 0 is returned.
    *
    * @param sql an SQL statement
    * @param columnIndexes an array of the indexes of the columns in the inserted row
    * @return 0
    */
    public int executeUpdate(String sql, int [] columnIndexes)
    throws SQLException
    {
        return 0;
    }
    
    /**
    * Auto-generated keys are not supported; the statement is not
    * executed and 0 is returned.
    *
    * @param sql an SQL statement
    * @param columnNames an array of the names of the columns in the inserted row
    * @return 0
    */
    public int executeUpdate(String sql, String [] columnNames)
    throws SQLException
    {
        return 0;
    }
    
    /**
    * Auto-generated keys are not supported; the statement is not
    * executed and false is returned.
    *
    * @param sql any SQL statement
    * @param autoGeneratedKeys <code>Statement.RETURN_GENERATED_KEYS</code> or <code>Statement.NO_GENERATED_KEYS</code>
    * @return false
    * @see #execute
    */
    public boolean execute(String sql, int autoGeneratedKeys)
    throws SQLException
    {
        return false;
    }
    
    /**
    * Auto-generated keys are not supported; the statement is not
    * executed and false is returned.
    *
    * @param sql any SQL statement
    * @param columnIndexes an array of the indexes of the columns in the inserted row
    * @return false
    * @see #execute
    */
    public boolean execute(String sql, int [] columnIndexes)
    throws SQLException
    {
        return false;
    }
    
    /**
    * Auto-generated keys are not supported; the statement is not
    * executed and false is returned.
    *
    * @param sql any SQL statement
    * @param columnNames an array of the names of the columns in the inserted row
    * @return false
    * @see #execute
    */
    public boolean execute(String sql, String [] columnNames)
    throws SQLException
    {
        return false;
    }
    
    /**
    * Result set holdability is not supported; always returns 0.
    *
    * @return 0
    */
    public int getResultSetHoldability()
    throws SQLException
    {
        return 0;
    }
    
    /**
    * @return true once close() ran.
    */
    public boolean isClosed()
    throws SQLException
    {
        return _databaseConnection == null;
    }
    
    /**
    * The poolable flag is kept for the pool that asks for it.
    */
    protected boolean _isPoolable = false;
    public void setPoolable(boolean poolable)
    throws SQLException
    {
        _isPoolable = poolable;
    }
    
    public boolean isPoolable()
    throws SQLException
    {
        return _isPoolable;
    }
    
    /**
    * The close on completion flag is kept, like the poolable one, for the caller that asks for it.
    */
    protected boolean _isCloseOnCompletion = false;
    public void closeOnCompletion()
    throws SQLException
    {
        _isCloseOnCompletion = true;
    }
    
    public boolean isCloseOnCompletion()
    throws SQLException
    {
        return _isCloseOnCompletion;
    }
    
    public boolean isWrapperFor(Class<?> iface)
    throws SQLException
    {
        return false;
    }
    
    public <T> T unwrap(Class<T> iface)
    throws SQLException
    {
        return null;
    }
    
    //-----------------------------------------------------------------------
    // Internal Methods

    /**
    * Init the vectors the query statement uses to get parts
    * of the query.
    */
    public void initStatement()
    {
        _readPosition   = 0;
        _navigationWasNext = true;
        _currentRowIndex = 0;
        // Empties the chunk list so that the next result's chunks start at index 0.
        _arrayOfChunks.removeAllElements();
        
        _resultData   = null;
        _isQuery        = true;
        _isUpdateQuery  = false;
        _readMoreResult = false;
        _chunkError = null;
    }
    
    /**
     * The index starts at -1 so that getNextChunk()'s pre-increment loads chunk 0. With no chunks,
     * _resultData becomes null, which every reader treats as an empty result.
     */
    public void getFirstChunk() throws SQLException
    {
        _currentChunkIndex = -1;
        
        if (_arrayOfChunks.size() > 0) 
        {
            //Get the first chunk coming in from the network.
            getNextChunk();
        }
        else
        {
            // No chunks were received.
            _resultData = null;
        }
    }
    
    /**
     * Reloads the first chunk, so forward reading restarts at row 1 even after a backward walk.
     */
    public void beforeFirst() throws SQLException
    {
        getFirstChunk();
        _currentRowIndex = 0;
        _readPosition = 0;
        _navigationWasNext = true;
    }
    
    protected void afterLast() throws SQLException
    {
        getLastChunk();
        // With no chunks nothing moves, and the following previous() returns false.
        if (_resultData != null) 
        {
            // One past the last row, so that previous() reads row _rowsAffected. With 10 rows this
            // is 11.
            _currentRowIndex = _rowsAffected + 1;
            // Position on the last data byte, before the final separator,
            // so that reading backwards starts with the last row.
            _readPosition = _resultData.length -2;
            _navigationWasNext = false;
        }
    }
    
    // Setup the update query state
    protected void setUpdateQueryState(String sql)
    {
        _isUpdateQuery = false;
        char c = 0;
        
        if (sql != null && sql.length() > 2)
        {
            c = sql.charAt(0);
            
            c = Character.toUpperCase(c);
            if (c == 'U' || c == 'I' || c == 'W')
            {
                // Any query that starts with U, I,  or
                // W is an update query, for now
                _isUpdateQuery = true;
            } 
            else if (c == 'D')
            {
                c = Character.toUpperCase(sql.charAt(1));
                if (c == 'E')
                {
                    // Any query that starts with DE is an update
                    // query, for now
                    _isUpdateQuery = true;
                }
            }
        }
    }
    
    protected boolean execute(OB_Vector sql) throws SQLException
    {
        // Element 1 must be a String holding the statement text. The limit is added as an extra
        // element of the caller's vector for this run only, and removed once it is sent.
        boolean isLimited = _resultSetMaxRows != 0 && ((String)sql.elementAt(1)).toLowerCase().startsWith("select");
        if (isLimited)
        {
            sql.addElement(" TAIL " + _resultSetMaxRows);
        }
        try
        {
            return executeObject(sql);
        }
        finally
        {
            if (isLimited)
            {
                sql.remove();
            }
        }
    }
    
    // Use 1 command to do the execute.
    protected synchronized boolean executeObject(Object sql)
    throws SQLException
    {
        boolean result = true;  // success by default
        Thread  currentThread = Thread.currentThread();

        // Only a thread other than the last one to execute waits here. It waits until the open
        // result set is cleared, releasing this statement's lock while waiting. Interrupts are
        // ignored and the loop checks again. The same thread never waits; its open result set is
        // closed just below.
        if (_runningThread != null && (_runningThread != currentThread))
        {
            while (_resultSet != null)
            {
                try
                {
                    DriverManager.println(Thread.currentThread().getName() + "case 1: goes to sleep in Statement.execute()");
                    wait();
                    DriverManager.println(Thread.currentThread().getName() + "case 1: wakes up in Statement.execute()");
                } 
                catch (InterruptedException e)
                {
                }
            }
        }

        _runningThread = currentThread;

        // Because only one query can be open at a time on the connection,
        // make sure there aren't any result sets to be closed.
        closeResultSet();

        // Holding the connection's monitor keeps other statements on this connection from sending
        // a command until this reply has been handled. wait() releases the monitor while the
        // connection reports busy.
        synchronized (_databaseConnection)
        {
            // Wait until the connection is free.
            while (_databaseConnection.isBusy())
            {
                try
                {
                    // Ok, since we can have only one statement or resultset on
                    // the connection anyway, we just dont proceed to allow multiple
                    // threads over connections on separate scrollable statements.
                    DriverManager.println(Thread.currentThread().getName() + "case 2: goes to sleep in Statement.execute()");
                    System.out.println(Thread.currentThread().getName() + "case 2: goes to sleep in Statement.execute()");
                    _databaseConnection.wait();
                    System.out.println(Thread.currentThread().getName() + "case 2: wakes up in Statement.execute()");
                    DriverManager.println(Thread.currentThread().getName() + "case 2: wakes up in Statement.execute()");
                } 
                catch (InterruptedException e)
                {
                }
            }

            // sql is either a String or an OB_Vector. ob_executeCommand is given this statement,
            // and _isQuery is read only after it returns.
            _databaseConnection.ob_makeCommand(sql);
            _databaseConnection.ob_executeCommand(this);

            // Check if we have a result to return
            if (_isQuery)
            {
                // A result set is made only for queries. For other commands, getResultSet()
                // returns null and this returns false.
                _resultSet = new ObResultSet(this);
            }
            else
            {
                _resultSet  = null;
                result      = false;
            }
         }
        // return success
        return result;
    }

    // Move to the last chunk
    protected void getLastChunk() throws SQLException
    {
        // Each isLastChunk() call can block while chunks are still arriving.
        while (!isLastChunk())
        {
            getNextChunk();
        }
    }
    
    protected boolean isFirstChunk()
    {
        return _currentChunkIndex == 0;
    }

    /**
     * Does nothing at the first chunk. Otherwise it starts on the last data byte, before the
     * chunk's final separator.
     */
    protected void getPreviousChunk() throws SQLException
    {
        if (_currentChunkIndex > 0)
        {
            // Grab the previous chunk off the queue.                
            _resultData     = (byte[]) _arrayOfChunks.elementAt(--_currentChunkIndex);
            _readPosition   = _resultData.length -2; // Start from the last data byte of the chunk.
        }  
    }
    
    /**
     * Reads row 1. Returns false for an empty result.
     */
    protected boolean first() throws SQLException
    {
        beforeFirst();
        return nextScrollable();
    }
    
    /**
     * Reads the last row by stepping back from the position after the last row.
     */
    protected boolean last() throws SQLException
    {
        afterLast();
        return previous();
    }
    
    public boolean relative(int relativePos) throws SQLException
    {
        boolean result = false;
        
        // With no result data, every move returns false and the position is left as it was.
        if (_resultData != null)    
        {
            // The current row is passed over whenever reading turns around, so the skip count
            // depends on direction. Reading forward, skip n - 1 and then read one row. Reading
            // backward, skip n (the current row included) and then read. Either way, relative(3)
            // from row 5 reads row 8.
            if (relativePos > 0)
            {
               if (_navigationWasNext) 
               {
                    result = ob_skipRows(relativePos - 1);
               }
               else
               {
                    result = ob_skipRows(relativePos);
               }
               
               // Running past the last row leaves the position after the last row and returns
               // false.
               if (result && !nextScrollable()) 
               {
                    result = false;
                    afterLast();
               }
             }
             else if (relativePos < 0)
             {
               // For a negative move the same pattern runs backward: relative(-2) from row 5 reads
               // row 3.
               if (_navigationWasNext) 
               {
                    result = ob_skipRows(relativePos);
               }
               else
               {
                    result = ob_skipRows(relativePos + 1);
               }
               
                if (result && !previous())
                {
                    result = false;
                    // Running past the first row resets the position to before the first row.
                    beforeFirst();
                }
             }
             else
             {
                // A move of zero rows stays where it is, and is true on a row.
                result = _currentRowIndex > 0 && _currentRowIndex <= _rowsAffected;
             }
        }
        return result;
    }
    
    public boolean absolute(int newIndex) throws SQLException
    {
        boolean result = false;
        
        if (newIndex >= 0) 
        {
            result = relative(newIndex - _currentRowIndex);
        }
        else if(newIndex < 0)
        {
            // Negative indexes count from the end. With 10 rows, -1 targets row 10 and -3 targets
            // row 8.
            result = relative(_rowsAffected + 1 + newIndex - _currentRowIndex);
        }
        
        return result;
    }
    
    /**
     * Moves over rows without decoding them. If it runs off either end, it resets to afterLast()
     * or beforeFirst() and returns false. When moving forward, _readPosition sits on the first
     * byte of the row after the current one. When moving backward, it sits on the last data byte
     * of the row before the current one. A move of zero rows changes nothing and returns true.
     */
    protected boolean ob_skipRows(int numberOfRows) throws SQLException
    {
        if (numberOfRows > 0)
        {           
            if (!_navigationWasNext)
            {
                // This turns backward reading into forward reading. Adding 2 steps over the
                // separator before the current row onto its first byte, and turns the
                // front-of-chunk marker -2 into 0. The current row is the first one skipped, hence
                // the minus 1. From row 5, skipping 3 passes rows 5, 6 and 7, leaves 7 as current,
                // and puts the position on row 8.
                _readPosition += 2;
                _currentRowIndex = _currentRowIndex + numberOfRows - 1 ;
                _navigationWasNext = true;
            }
            else
            {
                _currentRowIndex += numberOfRows;
            }
            
            for (int i=0; i < numberOfRows; i++)
            {
                // Update the chunk
                if (_readPosition >= _resultData.length)
                {
                    // Check the end of result file
                    if (isLastChunk())
                    {
                        afterLast();
                        return false;
                    }
                    getNextChunk();
                }
                // For each column on the row read it    
                for (int j =0; j < _columnsReturned; j++)
                { 
                    int pos = getColumnSeparatorIndex(_readPosition);
                    _readPosition =  pos + 1;
                }
            }
        }
        else if (numberOfRows < 0)
        {
            if (_navigationWasNext)
            {
                // This turns forward reading into backward reading. Subtracting 2 steps back over
                // the current row's final separator onto its last data byte, and turns a chunk's
                // length into length - 2. The current row is the first one skipped, hence the plus
                // 1. From row 5, skipping -3 passes rows 5, 4 and 3 and leaves 3 as current, so a
                // following previous() reads row 2.
                _readPosition -= 2;
                _currentRowIndex = _currentRowIndex + numberOfRows + 1 ;
                _navigationWasNext = false;
            }
            else
            {
                _currentRowIndex += numberOfRows;
            }
            
            for (int i=0; i > numberOfRows; i--)
            {
                // A position of -2 means the backward scan found no separator and consumed the
                // chunk's first column, so the front of this chunk has been passed.
                if (_readPosition <= -2)
                {
                    // Update the chunk
                    if (isFirstChunk())
                    {
                        // Initialize the parse position.
                        beforeFirst();
                        return false;
                    }
                    getPreviousChunk();
         
                }
                
                // For each column on the row read it    
                for (int j =0; j < _columnsReturned; j++)
                { 
                    int pos = getColumnSeparatorIndexFromEnd(_readPosition);
                    // Minus 1 steps over the separator onto the last byte of the column before it.
                    // When pos is -1, the result is the -2 marker.
                    _readPosition =  pos - 1;
                }
            }
        }
        return true;
    }
    
    protected boolean nextScrollable() throws SQLException
    {
        // There is no result data, meaning no chunks were received.
        if (_resultData == null) 
        {
            return false;
        }
        
        if (!_navigationWasNext)
        {
            // When reading backward, _currentRowIndex is the row just read. At or past the last
            // row, there is nothing further forward.
            if (_currentRowIndex >= _rowsAffected)
            {
                // already at the last row
                return false;
            }
            // The backward position sits before the current row, so that row is passed over first
            // and the next row is read.
            ob_skipRows(1);
        }
        
        // Update the chunk
        
        if (_readPosition >= _resultData.length) 
        {
            if (isLastChunk())
            {
                return false;
            }
            getNextChunk();
        }
        // For each row read each column
        processColumnsNext();
        
        _currentRowIndex += 1;
        _navigationWasNext = true;
        return true;
    }
    
    protected boolean previous() throws SQLException
    {
        if (_resultData == null)
        {
            return false;
        }
        
        if (_navigationWasNext)
        {                
            // When reading forward, row 1 and the position before it have no previous row.
            if (_currentRowIndex <= 1) 
            {
                return false;
            }
            
            // Skipping back is necessary
            ob_skipRows(-1);
        }
        
        if (_readPosition <= -2)
        {
            if (isFirstChunk()) 
            {
                return false;
            }
            getPreviousChunk();
        }
        processColumnsPrevious();
        _currentRowIndex -= 1;
        _navigationWasNext = false;
        return true;
    }
    
    /**
     * Fills the bind variables from the last column to the first, reading the row right to left.
     * It expects _readPosition on the row's last data byte. It leaves the position on the last
     * data byte of the previous row, or at -2 at the front of a chunk.
     */
    protected void processColumnsPrevious() throws SQLException
    {
        String tmp = null;
        try 
        {
            // NonLossyASCII is decoded with OB_EncodingUtilities instead of the Java encoding
            // name held in _encodingName.
            if (_encodingType == OB_EncodingUtilities.NonLossyASCIIEncoding)
            {
                for (int ct=_columnsReturned - 1; ct >= 0; ct--)
                {
                    int pos = getColumnSeparatorIndexFromEnd(_readPosition);
                    // Each value starts one byte after the separator found before it. For example,
                    // "ab" at indexes 5 and 6, with a separator at 4 and _readPosition 6, gives
                    // pos 4, length 2, and a value read from index 5.
                    int length = _readPosition - pos;
                    byte c = _resultData[_readPosition];
                    // A lone 0xB6 byte stands for a null value. With length 1, the byte at
                    // _readPosition is the column's only byte.
                    if (length == 1 && c == (byte)182)
                    {
                        _bindVariables.setElementAt(null, ct);
                    } 
                    else 
                    {
                        tmp = OB_EncodingUtilities.getStringNonLossyEncoding(_resultData, pos + 1, length);
                        if (_maxFieldSize > 0)
                        {
                            // Only columns whose target type is 'C' are cut here, to _maxFieldSize
                            // characters, and only when the value is longer than the limit.
                            if (_maxFieldSize < tmp.length() && _targetTypes.charAt(ct) == 'C')
                            {
                                _bindVariables.setElementAt(tmp.substring(0,_maxFieldSize),ct);
                            } 
                            else
                            {
                                _bindVariables.setElementAt(tmp, ct);
                            }
                        } 
                        else 
                        {
                            _bindVariables.setElementAt(tmp, ct);
                        }
                    }
                    _readPosition = pos - 1;
                }
            }
            else
            {
                for (int ct=_columnsReturned - 1; ct >= 0; ct--)
                {      
                    int pos = getColumnSeparatorIndexFromEnd(_readPosition);
                    int length = _readPosition - pos;    
                    byte c = _resultData[_readPosition];
                    if (length == 1 && c == (byte)182)
                    {
                        // The server sends a single 0xB6 byte for a null value.
                        _bindVariables.setElementAt(null, ct);
                    } 
                    else
                    {
                        tmp = new String(_resultData, pos + 1, length, _encodingName);
                        if (_maxFieldSize > 0)
                        {
                            if (_maxFieldSize < tmp.length() && _targetTypes.charAt(ct) == 'C')
                            {
                                _bindVariables.setElementAt(tmp.substring(0,_maxFieldSize),ct);
                            } 
                            else
                            {
                                _bindVariables.setElementAt(tmp, ct);
                            }
                        } 
                        else 
                        {
                            _bindVariables.setElementAt(tmp, ct);
                        }
                    }
                    // subtract 1 for the 00
                    _readPosition = pos - 1;
                }
           }
        } 
        catch (UnsupportedEncodingException exp)
        {
            throw new SQLException(exp.getMessage(),"22000");
        }
    }
 
    // Utility functions
    
    // Since only one query can be open at a time per connection,
    // close any open result set.
    private void closeResultSet()
    throws SQLException
    {
        if (_resultSet != null)
        {
            try
            {
                // The finally block clears the reference even when close() throws, so the next
                // execute does not try to close it again.
                _resultSet.close();
            }
            finally 
            {
                _resultSet = null;
            }
        }
    }
    
    public String getTableName(int columnIndex)
    {
        return (String) _tableNames.elementAt(columnIndex);
    }
    
    public int getColumnWidth(int columnIndex)
    {
        return _columnWidths.elementAt(columnIndex);
    }
    
    // Return the name of the column indexed by columnIndex. Index starts
    // at 0.
    public String getColumnName(int columnIndex)
    {
        return (String) _columnNames.elementAt(columnIndex);
    }
    
    // Add a column precision to the vector
    public void setColumnPrecisions(String rawString)
    {
        if (_columnPrecisions == null) 
        {
            _columnPrecisions = new OB_Vector(32);
        }
        
        _columnPrecisions.addElementFromString(rawString);
    }
    
    // Returns the value assigned to the variable at columnIndex
    public String getBindVariable(int columnIndex)
    {
        return (String) _bindVariables.elementAt(columnIndex);
    }
    
    // Returns the column type for columnIndex.
    public char getTargetType(int columnIndex)
    {
        return _targetTypes.charAt(columnIndex);
    }
    
    // Add to the array of chunk
    public void addChunk(byte[] chunkData)
    {
        _arrayOfChunks.addElement(chunkData);
    }
    
    // getNextChunk
    public void getNextChunk() throws SQLException
    {
        // Each chunk is parsed from its own start. Callers check isLastChunk() before moving on.
        _readPosition = 0;
        // Grab the next chunk off the queue.
        _resultData     = (byte[]) _arrayOfChunks.elementAt(++_currentChunkIndex);
        
    }
    
    public boolean isLastChunk() throws SQLException
    {
        boolean result = true;
         
        if (_resultData != null)
        {
            synchronized (_resultData)
            {
                // Waits on this chunk's monitor while the result is still being received and the
                // current chunk is the last one that has arrived. After waking, the chunk count is
                // checked again. The wait sits inside synchronized (_resultData) because
                // Object.wait() requires holding that monitor. With no result data, this returns
                // true.
                if (_readMoreResult
                    && _currentChunkIndex == _arrayOfChunks.size() - 1)
                {
                    try
                    {
                        _resultData.wait();
                    } 
                    catch (InterruptedException e)
                    {
                    }
                }
                
                result = _currentChunkIndex == _arrayOfChunks.size() - 1 ;
                // The rows that arrived are read; the error that stopped the rest ends them.
                if (result && _chunkError != null)
                {
                    throw _chunkError;
                }
            }
        }
        return result;
    }
    
   // next
    protected boolean next() throws SQLException
    {
        // Forward-only reading: unlike nextScrollable(), this leaves the direction flag untouched.
        // _currentRowIndex counts the rows read, and is one past the last row at the end.
        if (_resultData == null)
        {
            return false;
        }
        
        if (_readPosition >= _resultData.length)
        {
            // Check the end of result file
            if (isLastChunk())
            {
                _currentRowIndex = _rowsAffected + 1;
                return false;
            }
            getNextChunk();
        }
        processColumnsNext();
        _currentRowIndex += 1;
        return true;
    }
    
    /**
     * Fills the bind variables from the first column to the last, decoding the bytes between
     * _readPosition and each zero separator. It leaves _readPosition on the first byte of the next
     * row, or at the chunk length.
     */
    protected void processColumnsNext() throws SQLException
    {
        int length;
        String tmp = null;
        try  
        {
            if (_encodingType == OB_EncodingUtilities.NonLossyASCIIEncoding)
            {
                for (int ct=0; ct < _columnsReturned; ct++)
                { 
                    int pos = getColumnSeparatorIndex(_readPosition);
                    // For example, "ab" followed by a zero byte at index 10 gives pos 12 and
                    // length 2, and the next column starts at 13.
                    length = pos - _readPosition;
                    byte c = _resultData[_readPosition];
                    if (length == 1 && c == (byte)182)
                    {
                        // The server sends a single 0xB6 byte for a null value.
                        _bindVariables.setElementAt(null, ct);
                    } 
                    else
                    {
                        tmp = OB_EncodingUtilities.getStringNonLossyEncoding(_resultData, _readPosition, length);
                        if (_maxFieldSize > 0)
                        {
                            // Only columns whose target type is 'C' are cut here, as when reading
                            // backward. A limit of 0 keeps every value whole.
                            if (_maxFieldSize < tmp.length() && _targetTypes.charAt(ct) == 'C')
                            {
                                _bindVariables.setElementAt(tmp.substring(0,_maxFieldSize),ct);
                            } else
                            {
                                _bindVariables.setElementAt(tmp, ct);
                            }
                        } else 
                        {
                            _bindVariables.setElementAt(tmp, ct);
                        }
                    }
                    _readPosition = pos + 1;
                }    
            }
            else
            {
                for (int ct=0; ct < _columnsReturned; ct++)
                { 
                    int pos = getColumnSeparatorIndex(_readPosition);
                    length = pos - _readPosition;
                    // The server sends a single 0xB6 byte for a null value.
                    byte c = _resultData[_readPosition];
                    if (length == 1 && c == (byte)182)
                    {
                        _bindVariables.setElementAt(null, ct);
                    } else
                    {
                        // Otherwise do the string conversion
                        tmp = new String(_resultData, _readPosition, length, _encodingName);
                        if (_maxFieldSize > 0)
                        {
                            if (_maxFieldSize < tmp.length() && _targetTypes.charAt(ct) == 'C')
                            {
                                _bindVariables.setElementAt(tmp.substring(0,_maxFieldSize),ct);
                            } else 
                            {
                                _bindVariables.setElementAt(tmp, ct);
                            }
                        } 
                        else
                        {
                            _bindVariables.setElementAt(tmp, ct);
                        }
                    }
                    _readPosition = pos + 1;
                } // for each column
            }
        } 
        catch (UnsupportedEncodingException exp)
        {
            throw new SQLException(exp.getMessage(),"22000");
        }
    }
    
    // Estimate the column widths from the current chunk.
    protected void _ob_estimateColumnWidths()
    {
        int readPosition    = 0;
        int length          = _columnWidths.size();
        
        // Adds a zero width for each column added since the last call.
        for (int ct=length; ct < _columnsReturned; ct++)
        {
            _columnWidths.addElement(0);
        }
        // Skip when there is no result data
        if (_resultData != null) 
        {
            // Widths are byte counts taken from the current chunk only, and they only ever grow.
            // Rows "ab","xyz" and "abcd","x" give widths 4 and 3. A null marker counts as 1.
            while (readPosition < _resultData.length)
            { 
                // for all columns
                for (int ct=0; ct < _columnsReturned; ct++)
                {
                    length = getColumnLength(readPosition);
                    
                    if (_columnWidths.elementAt(ct) < length)
                    {
                        _columnWidths.setElementAt(length, ct);
                    }
                    // Go to next column.
                    readPosition = readPosition + length + 1;
                }
            }
        }
    }
    
    // Just count the number of bytes until you hit the 0
    // Warning: this function assumes that the
    // read position is within one chunk of data.
    private int getColumnLength(int startIndex)
    {
        int i;
        // Counts bytes up to the zero separator, with the same rule that the separator must lie
        // inside the current chunk.
        for (i=0; _resultData[startIndex + i] != (byte) 0; i++)
        {
        }
        return i;
    }
    
    /**
     * Every column must end with a zero byte inside the chunk, because this scan does not stop at
     * the array end. A start that is already on a separator returns itself, which is an empty
     * column.
     */
    private int getColumnSeparatorIndex(int startIndex)
    {
        int index       = startIndex;
        int offsetIndex = 0;
        
        while (_resultData[index + offsetIndex] != (byte) 0)
        {
            offsetIndex++;
        }
        
        return index + offsetIndex;
    }
    
    /**
     * Returns the nearest zero byte at or before endIndex. Returns -1 when the column reaches back
     * to the start of the chunk; that column then begins at index 0.
     */
    private int getColumnSeparatorIndexFromEnd(int endIndex)
    {
        int result = -1;
        
        for (int index = endIndex ; index >= 0; index--) 
        {
            if (_resultData[index] ==  (byte)0)
            {
                result = index;
                break;
            }
        }
        return result;
    }
 
    // getDatabaseConnection
    public OB_Database getDatabaseConnection()
    {
          return _databaseConnection;
    }
    
    // setTableNames
    public void setTableNames(OB_Vector tableNames)
    {
        _tableNames = tableNames;
    }
    
    // getTableNames
    public OB_Vector getTableNames()
    {
        return _tableNames;
    }
    
    // setColumnNames
    public void setColumnNames(OB_Vector columnNames)
    {
          _columnNames = columnNames;
    }
    
    // getColumnNames
    public OB_Vector getColumnNames()
    {
        return _columnNames;
    }
    
    //setReadMoreResult
    public void setReadMoreResult(boolean readMoreResult)
    {
        _readMoreResult = readMoreResult;
    }
    
    //setChunkError
    public void setChunkError(SQLException chunkError)
    {
        _chunkError = chunkError;
    }
    
    //getReadMoreResult
    public boolean getReadMoreResult()
    {
        return _readMoreResult;
    }
    
    // getCurrentRowIndex
    public int getCurrentRowIndex()
    {
        return _currentRowIndex;
    }
    
    // getColumnPrecisions
    public OB_Vector getColumnPrecisions()
    {
        return _columnPrecisions;
    }
    
    public boolean isUpdateQuery()
    {
        return _isUpdateQuery;
    }
    
    public void setBindVariables(OB_Vector bindVariables)
    {
        _bindVariables = bindVariables;
    }
    
    public void setRowsAffected(int rowsAffected)
    {
          _rowsAffected = rowsAffected;
    }
    
    public int getRowsAffected()
    {
        return _rowsAffected;
    }
    
    public void setQuery(boolean isQuery)
    {
        _isQuery = isQuery;
    }
    
    public boolean isQuery()
    {
        return _isQuery;
    }
    
    public void setColumnsReturned(int columnsReturned)
    {
        _columnsReturned = columnsReturned;
        
        _bindVariables.ensureCapacity(columnsReturned);
    }
    
    public int getColumnsReturned()
    {
        return _columnsReturned;
    }
    
    public void  setTargetTypes(String targetTypes)
    {
        _targetTypes = targetTypes;
    }

} // ObStatement
