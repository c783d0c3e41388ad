/*
 * Gives an application a java.sql.Connection view of one ObConnection that an ObPooledConnection
 * owns, forwarding each JDBC call to that physical connection. Each forwarding method first checks
 * the handle's own closed flag. It then calls the physical connection, and on an SQLException it
 * reports the error to the pooled connection's listeners before rethrowing it. Closing the handle
 * does not close the physical connection; it only raises a close event on the pooled connection
 * and cuts the handle loose. ObPooledConnection.getConnection creates these handles and retires
 * the previous one with close(false), so at most one handle per pooled connection stays open.
 */
package com.solsavia.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class ObLogicalHandle implements Connection {
	/**
	 * Owner that receives this handle's close and error events; close(boolean) sets it to null, so
	 * a closed handle keeps no link back to the pooled connection.
	 */
	private ObPooledConnection _pooledConnection = null;
	/**
	 * The same object the pooled connection holds, and getConnection passes it to every new
	 * handle, so it is shared rather than owned and is never closed from here.
	 */
	private ObConnection _physicalConnection;
	/**
	 * Only close(boolean) sets this flag, and nothing resets it; every forwarding method tests it
	 * before touching either connection.
	 */
	private boolean _closed;
	private static final String INVALID_HANDLE = "Logical handle no longer valid";

	/**
	 * ObPooledConnection.getConnection passes itself and its current physical connection, so both
	 * fields are non-null for a fresh handle.
	 */
	public ObLogicalHandle(ObPooledConnection p_pooledConnection,
			ObConnection p_physicalConnection) {
		this._pooledConnection = p_pooledConnection;
		this._physicalConnection = p_physicalConnection;
		_closed = false;
	}

	public void clearWarnings() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		// Every forwarding method below has this shape. The listeners get connectionErrorOccurred
		// with the exception first, and then the same exception object reaches the caller
		// unchanged. The closed check comes before this, so a closed handle never calls
		// getPooledConnection(), which would return null by then.
		try {
			getPhysicalConnection().clearWarnings();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Idempotent: a second call does nothing. The first sends the close event, so the pool learns
	 * that the connection came back, and leaves the physical connection open.
	 */
	public synchronized void close() throws SQLException {
		// Passes true because an application-initiated close is the point where the pool's
		// listeners must hear connectionClosed.
		close(true);
	}

	/**
	 * ObPooledConnection.getConnection calls this with false when it retires an older handle, so
	 * replacing a handle sends no spurious close event. The method is synchronized on the handle,
	 * so concurrent closes send at most one event.
	 */
	public synchronized void close(boolean notifyListeners) throws SQLException {
		if (!_closed) {
			// The close event must go out before _pooledConnection is cleared, because
			// getPooledConnection() returns null afterward.
			if (notifyListeners)
				getPooledConnection().notifyListenersOfClose();
			// The flag is set only after the notification returns. If a listener throws a runtime
			// exception, the handle is left open and a later close can try again.
			_closed = true;
			// Dropping the reference here is why getPooledConnection() returns null after close,
			// and why the forwarding methods must test _closed before using it.
			_pooledConnection = null;
		}
	}

	public void commit() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().commit();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * The returned statement is the physical connection's own object and is not wrapped. Errors
	 * raised later through it do not pass through this class's listener reporting, and closing the
	 * handle does nothing to it.
	 */
	public Statement createStatement() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createStatement();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createStatement(resultSetType,
					resultSetConcurrency);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public boolean getAutoCommit() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getAutoCommit();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public String getCatalog() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getCatalog();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getMetaData();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public int getTransactionIsolation() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getTransactionIsolation();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Raw Map, passed through as the physical connection returns it.
	 */
	public Map getTypeMap() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getTypeMap();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public SQLWarning getWarnings() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getWarnings();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Reports only the handle's flag and never asks the physical connection. It is true after
	 * close even though the physical connection stays open, and false while the handle is open
	 * whatever state the physical connection is in.
	 */
	public boolean isClosed() throws SQLException {
		return _closed;
	}

	public boolean isReadOnly() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().isReadOnly();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public String nativeSQL(String sql) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().nativeSQL(sql);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public CallableStatement prepareCall(String sql) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareCall(sql);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareCall(sql, resultSetType,
					resultSetConcurrency);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareStatement(sql);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareStatement(sql,
					resultSetType, resultSetConcurrency);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Rolls back on the shared physical connection, so the transaction rolled back is the one left
	 * by whichever handle last used it.
	 */
	public void rollback() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().rollback();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Settings made through a handle live on the physical connection.
	 * ObPooledConnection.getConnection hands the next handle that same connection without
	 * resetting it, so auto-commit, read-only, catalog, isolation, holdability and schema carry
	 * over to the next user.
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setAutoCommit(autoCommit);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public void setCatalog(String catalog) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setCatalog(catalog);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setReadOnly(readOnly);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * The level goes to the physical connection unchecked; any rejection comes back as its
	 * SQLException and is reported to listeners.
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setTransactionIsolation(level);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public void setTypeMap(Map map) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setTypeMap(map);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public void setHoldability(int holdability) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setHoldability(holdability);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public int getHoldability() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getHoldability();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * The savepoint object comes from the physical connection, so it can be passed to rollback or
	 * releaseSavepoint through any handle sharing that connection.
	 */
	public Savepoint setSavepoint() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().setSavepoint();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().setSavepoint(name);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().rollback(savepoint);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().releaseSavepoint(savepoint);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createStatement(resultSetType,
					resultSetConcurrency, resultSetHoldability);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareStatement(sql,
					resultSetType, resultSetConcurrency, resultSetHoldability);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareCall(sql, resultSetType,
					resultSetConcurrency, resultSetHoldability);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareStatement(sql,
					autoGeneratedKeys);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareStatement(sql,
					columnIndexes);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().prepareStatement(sql,
					columnNames);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public Clob createClob() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createClob();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public Blob createBlob() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createBlob();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public NClob createNClob() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createNClob();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public SQLXML createSQLXML() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createSQLXML();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Unlike the other methods, a closed handle answers false here instead of throwing. The
	 * timeout goes to the physical connection unchanged, and a failure there is still reported to
	 * listeners.
	 */
	public boolean isValid(int timeout) throws SQLException {
		// a closed logical handle is never valid
		if (_closed)
			return false;

		try {
			return getPhysicalConnection().isValid(timeout);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * The interface lets this method throw only SQLClientInfoException, so the closed case uses
	 * that type with a null map of failed properties. The catch covers only that type because it
	 * is the only checked exception the physical call can raise.
	 */
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
		if (_closed)
			throw new SQLClientInfoException(INVALID_HANDLE, null);

		try {
			getPhysicalConnection().setClientInfo(name, value);
		} catch (SQLClientInfoException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Same closed-case rule as the single-property setter; the properties object goes through
	 * unchanged.
	 */
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
		if (_closed)
			throw new SQLClientInfoException(INVALID_HANDLE, null);

		try {
			getPhysicalConnection().setClientInfo(properties);
		} catch (SQLClientInfoException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * The getters keep the ordinary SQLException type for the closed case, because their
	 * signatures allow it.
	 */
	public String getClientInfo(String name) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getClientInfo(name);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public Properties getClientInfo() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getClientInfo();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * typeName and elements go through unchanged; any type mismatch is reported by the physical
	 * connection.
	 */
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createArrayOf(typeName, elements);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().createStruct(typeName, attributes);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public void setSchema(String schema) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setSchema(schema);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public String getSchema() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getSchema();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/*
	 * Aborting a logical handle only invalidates the handle, the physical
	 * connection stays with the pool.
	 */
	public void abort(Executor executor) throws SQLException {
		// The executor is ignored and the physical connection's abort is never called. close()
		// sends the same connectionClosed event as a normal close, and a second abort or close
		// does nothing.
		close();
	}

	/**
	 * The timeout is set on the shared physical connection, so it stays in force for later handles
	 * as well.
	 */
	public void setNetworkTimeout(Executor executor, int milliseconds)
			throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			getPhysicalConnection().setNetworkTimeout(executor, milliseconds);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public int getNetworkTimeout() throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().getNetworkTimeout();
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * The handle adds no unwrap target of its own. The request is answered entirely by the
	 * physical connection, after the usual closed check.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().unwrap(iface);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (_closed)
			throw new SQLException(INVALID_HANDLE);

		try {
			return getPhysicalConnection().isWrapperFor(iface);
		} catch (SQLException sqlException) {
			getPooledConnection().notifyListenersOfError(sqlException);
			throw sqlException;
		}
	}

	/**
	 * Returns null once the handle is closed; callers outside this class must allow for that.
	 */
	public ObPooledConnection getPooledConnection() {
		return _pooledConnection;
	}

	/**
	 * Redirects later error and close events to another owner. It does not reopen a closed handle,
	 * because _closed stays true.
	 */
	public void setPooledConnection(ObPooledConnection p_pooledConnection) {
		this._pooledConnection = p_pooledConnection;
	}

	public ObConnection getPhysicalConnection() {
		return _physicalConnection;
	}

	/**
	 * Redirects every later forwarded call to the given connection. Passing null makes those calls
	 * fail with a NullPointerException instead of an SQLException.
	 */
	public void setPhysicalConnection(ObConnection p_physicalConnection) {
		this._physicalConnection = p_physicalConnection;
	}
}
