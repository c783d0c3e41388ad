/*
 * Hands out PooledConnection objects, each wrapping a new physical ObConnection opened through the
 * inherited getConnection. The no-argument form uses the user and password stored by the inherited
 * setters. Max statements and the pool-sizing values are plain bean properties that no code here
 * reads. The inherited getReference records this subclass's class name with the base addresses
 * only, so none of these values go into the reference.
 */
package com.solsavia.jdbc;

import java.io.Serializable;
import java.sql.SQLException;

import javax.naming.Referenceable;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

/**
 *  A factory for PooledConnection objects.
 */
public class ObConnectionPoolDataSource extends ObBasicDataSource
    implements ConnectionPoolDataSource, Referenceable, Serializable
{
    /**
     * Only stored and returned; it does not limit the statements of the connections handed out.
     */
    private int _maxStatements;

    // These values are stored but not used.
    private int _initialPoolSize;        // Not supported.
    private int _minPoolSize;            // Not supported.
    private int _maxPoolSize;            // Not supported.
    private int _maxIdleTime;            // Not supported.
    private int _propertyCycle;          // Not supported.

    public PooledConnection getPooledConnection() throws SQLException
    {
        // Uses the stored user and password, as getConnection() does.
        return getPooledConnection(getUser(), getPassword());
    }
    
    /**
     * The cast holds because the inherited getConnection returns an ObConnection. A subclass
     * overriding getConnection with another Connection type would cause a ClassCastException here.
     */
    public PooledConnection getPooledConnection(String user, String password) throws SQLException
    {
        // Get the physical connection.
        ObConnection physicalConnection = (ObConnection)getConnection(user, password);
        // Every call yields a distinct wrapper around its own physical connection, and no earlier
        // wrapper is reused.
        return new ObPooledConnection(physicalConnection);
    }
    
    public int getMaxStatements ()
    {
        return _maxStatements;
    }
    
    public void setMaxStatements(int p_maxStatements)
    {
        _maxStatements = p_maxStatements;
    }
    
    public int getInitialPoolSize ()
    {
        return _initialPoolSize;
    }
    
    public void setInitialPoolSize (int p_initialPoolSize)
    {
        _initialPoolSize = p_initialPoolSize;
    }
    
    public int getMinPoolSize ()
    {
        return _minPoolSize;
    }
    
    public void setMinPoolSize (int p_minPoolSize)
    {
        _minPoolSize = p_minPoolSize;
    }
    
    public int getMaxPoolSize()
    {
        return _maxPoolSize;
    }
    
    public void setMaxPoolSize (int p_maxPoolSize)
    {
        _maxPoolSize = p_maxPoolSize;
    }
    
    public int getMaxIdleTime ()
    {
        return _maxIdleTime;
    }
    
    public void setMaxIdleTime (int p_maxIdleTime)
    {
        _maxIdleTime = p_maxIdleTime;
    }
    
    public int getPropertyCycle ()
    {
        return _propertyCycle;
    }
    
    public void setPropertyCycle (int p_propertyCycle)
    {
        _propertyCycle = p_propertyCycle;
    }
} // End class.
