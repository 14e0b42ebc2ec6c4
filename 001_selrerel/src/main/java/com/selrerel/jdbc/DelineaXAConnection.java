/*
 * Wraps a vendor XAConnection so an XA data source can hand it out. The superclass receives the
 * same object, and the only added member passes the XAResource request straight to the vendor.
 */
package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

/**
 * Delegates every call to the wrapped vendor XAConnection, its events as DelineaPooledConnection does.
 */
public class DelineaXAConnection extends DelineaPooledConnection implements XAConnection {

    /**
     * Kept with its XA type so getXAResource can be called on it directly.
     */
    private final XAConnection vendorXAConnection;

    public DelineaXAConnection(XAConnection vendorXAConnection) {
        super(vendorXAConnection);
        this.vendorXAConnection = vendorXAConnection;
    }

    @Override
    public XAResource getXAResource() throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaXAConnection: getXAResource() - delegating to vendor XAConnection");
        // The vendor's own resource is returned, so branches started through it act on the vendor
        // connection.
        return vendorXAConnection.getXAResource();
    }
}
