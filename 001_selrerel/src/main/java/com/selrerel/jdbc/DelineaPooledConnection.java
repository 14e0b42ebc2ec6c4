/*
 * Lets a pool manager treat the vendor's physical connection as a DelineaPooledConnection.
 * Connection listeners are not registered directly: each one gets a relay stored in relays, and
 * the vendor holds that same relay, so removal can look it up. Statement listeners pass straight
 * through, so their events carry the vendor object as source.
 */
package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

/**
 * Delegates every call to the wrapped vendor PooledConnection. Connection events reach their
 * listeners with this wrapper as their source.
 */
public class DelineaPooledConnection implements  PooledConnection {
    
    private final PooledConnection vendorPooledConnection;
    /**
     * Maps each caller's listener to its relay; because of computeIfAbsent, adding the same
     * listener again reuses its relay instead of creating a second one.
     */
    private final Map<ConnectionEventListener, ConnectionEventListener> relays = new ConcurrentHashMap<>();

    public DelineaPooledConnection(PooledConnection vendorPooledConnection) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: constructor wrapping vendor PooledConnection");
        
        // Rejected here so every later call can delegate without a null check.
        if (vendorPooledConnection == null) {
            throw new IllegalArgumentException("Vendor PooledConnection cannot be null");
        }
        
        this.vendorPooledConnection = vendorPooledConnection;
    }

    @Override
    public Connection getConnection() throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: getConnection() - delegating to vendor PooledConnection");
        // Returns the vendor's connection handle unwrapped; closing that handle makes the vendor
        // fire connectionClosed, which the relay forwards.
        return vendorPooledConnection.getConnection();
    }

    @Override
    public void close() throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: close() - delegating to vendor PooledConnection");
        // Closes the vendor's physical connection; this wrapper holds nothing else to release.
        vendorPooledConnection.close();
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: addConnectionEventListener - delegating to vendor");
        // A pool manager matches an event's source with the PooledConnection it was handed.
        vendorPooledConnection.addConnectionEventListener(relays.computeIfAbsent(listener, l -> new ConnectionEventListener() {
            // Rebuilds the event with this wrapper as source and carries over the vendor's
            // SQLException, which is null for a normal close.
            public void connectionClosed(ConnectionEvent event) {
                l.connectionClosed(new ConnectionEvent(DelineaPooledConnection.this, event.getSQLException()));
            }

            public void connectionErrorOccurred(ConnectionEvent event) {
                l.connectionErrorOccurred(new ConnectionEvent(DelineaPooledConnection.this, event.getSQLException()));
            }
        }));
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: removeConnectionEventListener - delegating to vendor");
        // Removing a listener that was never added finds no relay and leaves the vendor untouched.
        ConnectionEventListener relay = relays.remove(listener);
        if (relay != null) {
            vendorPooledConnection.removeConnectionEventListener(relay);
        }
    }

    @Override
    public void addStatementEventListener(StatementEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: addStatementEventListener - delegating to vendor");
        // Passed unchanged, so statement events name the vendor's PooledConnection as their
        // source.
        vendorPooledConnection.addStatementEventListener(listener);
    }

    @Override
    public void removeStatementEventListener(StatementEventListener listener) {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaPooledConnection: removeStatementEventListener - delegating to vendor");
        vendorPooledConnection.removeStatementEventListener(listener);
    }

   
}
