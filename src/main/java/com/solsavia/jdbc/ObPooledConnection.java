package com.solsavia.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Pairs one physical connection with at most one live logical handle, which it hands out through
 * getConnection.
 */
public class ObPooledConnection implements PooledConnection {
	private ObConnection _physicalConnection;
	private ObLogicalHandle _logicalHandle;
	/**
	 * setListOfListeners(null) turns add, remove and notify into no-ops; the null checks below
	 * exist for that case.
	 */
	private Vector _listOfListeners;

	public ObPooledConnection(ObConnection p_physicalConnection) {
		this._physicalConnection = p_physicalConnection;
		_listOfListeners = new Vector();
	}

	/*
	 * Before a new logical handle is handed out, any logical handle that is
	 * still associated with the connection is closed so that it can't be
	 * used anymore.
	 */
	public synchronized Connection getConnection() throws SQLException {
		if (getPhysicalConnection() == null) {
			SQLException sqlException = new SQLException("Physical Connection doesn't exist");
			// The failure goes to listeners, and then to the caller.
			notifyListenersOfError(sqlException);
			throw sqlException;
		} else {
			// close(false) sends no close event, so listeners do not treat the physical connection
			// as returned while the new handle is about to use it.
			try {
				/* 
				 * Make sure no earlier logical handle stays open
				 */
				if (_logicalHandle != null)
					_logicalHandle.close(false);
				_logicalHandle = new ObLogicalHandle(
						this, getPhysicalConnection());
				
			} catch (SQLException sqlException) {
				notifyListenersOfError(sqlException);
				// On failure no handle stays associated, and the error reaches the caller.
				_logicalHandle = null;
				throw sqlException;
			}
			return _logicalHandle;
		}
	}

	/*
	 * Closes the physical connection and drops all listeners
	 */
	public synchronized void close() throws SQLException {
		// If this throws, the listener list is left intact.
		getPhysicalConnection().close();
		_listOfListeners.removeAllElements();
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		// The contains() check keeps each listener registered once, so it gets exactly one event
		// per error or close.
		if (_listOfListeners != null
				&& (!_listOfListeners.contains(listener)))
			_listOfListeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		if (_listOfListeners != null)
			_listOfListeners.remove(listener);
	}

	/*
	 * Cycles through the list of listeners notifying them of error event
	 */
	protected void notifyListenersOfError(SQLException sqlException) {
		if (_listOfListeners != null) {
			// One event object is shared by every listener for this error.
			ConnectionEvent connectionEvent = new ConnectionEvent(this,
					sqlException);
			for (int i = 0; i < _listOfListeners.size(); i++) {
				ConnectionEventListener aListener;
				aListener = (ConnectionEventListener) _listOfListeners.elementAt(i);
				aListener.connectionErrorOccurred(connectionEvent);
			}
		}
	}

	/*
	 * Cycles through the list of listeners notifying them of close event
	 */
	protected void notifyListenersOfClose() {
		if (_listOfListeners != null) {
			ConnectionEvent connectionEvent;
			connectionEvent = new ConnectionEvent(this);
			for (int i = 0; i < _listOfListeners.size(); i++) {
				ConnectionEventListener aListener = (ConnectionEventListener) _listOfListeners.elementAt(i);
				aListener.connectionClosed(connectionEvent);
			}
		}
	}

	public ObConnection getPhysicalConnection() {
		return _physicalConnection;
	}

	public void setPhysicalConnection(ObConnection p_physicalConnection) {
		this._physicalConnection = p_physicalConnection;
	}

	public Vector getListOfListeners() {
		return _listOfListeners;
	}

	public void setListOfListeners(Vector p_listOfListeners) {
		this._listOfListeners = p_listOfListeners;
	}
	
	// Statement events are not supported
	public void addStatementEventListener(StatementEventListener listener) {
	}

	public void removeStatementEventListener(StatementEventListener listener) {
	}
}
