package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Delegates every call unchanged to the wrapped vendor PooledConnection.
 */
public class DelineaPooledConnection implements  PooledConnection {
    
    private final PooledConnection vendorPooledConnection;

    public DelineaPooledConnection(PooledConnection vendorPooledConnection) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: constructor wrapping vendor PooledConnection");
        
        // Rejecting null here means no delegating method can hit a null target.
        if (vendorPooledConnection == null) {
            throw new IllegalArgumentException("Vendor PooledConnection cannot be null");
        }
        
        this.vendorPooledConnection = vendorPooledConnection;
    }

    @Override
    public Connection getConnection() throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: getConnection() - delegating to vendor PooledConnection");
        return vendorPooledConnection.getConnection();
    }

    @Override
    public void close() throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: close() - delegating to vendor PooledConnection");
        // Closes the vendor's physical connection; this wrapper holds no other state.
        vendorPooledConnection.close();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: addConnectionEventListener - delegating to vendor");
        vendorPooledConnection.addConnectionEventListener(listener);
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: removeConnectionEventListener - delegating to vendor");
        vendorPooledConnection.removeConnectionEventListener(listener);
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: addStatementEventListener - delegating to vendor");
        vendorPooledConnection.addStatementEventListener(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: removeStatementEventListener - delegating to vendor");
        vendorPooledConnection.removeStatementEventListener(listener);
    }

   
}
