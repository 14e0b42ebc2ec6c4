/*
 * Exercises the pooled and XA data sources and their JNDI object factories against in-memory H2
 * databases, with StandIn's server supplying the secret's credentials. Each test first creates an
 * H2 database owned by the account the secret holds, so a connection succeeds only if the data
 * source fetched the right username and password. Some tests read the data sources' private static
 * vendor caches by reflection. They check which vendor object was built and that it is reused for
 * the same settings. The last test steps through missing settings, bad settings and caller
 * credentials, and checks the error each one gives.
 */
package com.selrerel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.sqlserver.jdbc.SQLServerXADataSource;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An application server uses the data sources and their JNDI factories. */
class DelineaDataSourceTest {
    /**
     * The vendor class every H2 case wraps; H2's JdbcDataSource provides both pooled and XA
     * connections.
     */
    private static final String H2 = "org.h2.jdbcx.JdbcDataSource";

    /**
     * Rewrites the driver's properties and drops the helper's token before each test, so the
     * secret server account holds whatever an earlier test configured.
     */
    @BeforeEach
    void secretServerAccount() throws Exception {
        StandIn.configure();
    }

    private static String currentUser(Connection connection) throws SQLException {
        try (ResultSet rs = connection.createStatement().executeQuery("SELECT CURRENT_USER")) {
            rs.next();
            return rs.getString(1);
        }
    }

    /** The shared vendor objects of a data source class, by cache key. */
    private static Map<?, ?> vendorCache(Class<?> dataSourceClass, String field) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and get(null) works
        // because the cache field is static.
        Field cache = dataSourceClass.getDeclaredField(field);
        cache.setAccessible(true);
        return (Map<?, ?>) cache.get(null);
    }

    private static Reference reference(String className, String factory, String connectionProperties) {
        // No factory location is given, so the factory is named by class alone.
        Reference ref = new Reference(className, factory, null);
        ref.add(new StringRefAddr("connectionProperties", connectionProperties));
        return ref;
    }

    @Test
    void pooledConnectionRunsSqlAndReachesListeners() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this close. The data source
        // later reaches the same database, which has the user app created here.
        DriverManager.getConnection("jdbc:h2:mem:d4;DB_CLOSE_DELAY=-1", "app", "app-pass").close();
        DelineaConnectionPoolDataSource dataSource = new DelineaConnectionPoolDataSource();
        dataSource.setDelinea_vendorClass(H2);
        dataSource.setDelinea_secretId("5");
        dataSource.setDelinea_comment("pool");
        // URL is the vendor's own setting; the delinea_ settings choose the vendor class, the
        // secret and the comment sent with the secret request.
        dataSource.setURL("jdbc:h2:mem:d4");
        List<ConnectionEvent> closed = new ArrayList<>();
        String printed = StandIn.printed(() -> {
            PooledConnection pooled = dataSource.getPooledConnection();
            assertInstanceOf(DelineaPooledConnection.class, pooled);
            pooled.addConnectionEventListener(new ConnectionEventListener() {
                public void connectionClosed(ConnectionEvent event) {
                    closed.add(event);
                }
                public void connectionErrorOccurred(ConnectionEvent event) {
                }
            });
            // Closing the logical connection must fire connectionClosed, and its source must be
            // the wrapping pooled connection.
            try (Connection connection = pooled.getConnection()) {
                assertEquals("APP", currentUser(connection));
            }
            assertSame(pooled, closed.get(0).getSource());
            pooled.close();
        });
        // Exactly one event is expected, so pooled.close() must not add a second connectionClosed.
        assertEquals(1, closed.size());
        // The line shows that secret 5 was read from the secret server path, with the comment
        // passed through.
        assertTrue(printed.contains("secret 5 served at /api/v1/secrets/5 autoComment=pool"), printed);
    }

    @Test
    void xaResourceCommitsABranch() throws Exception {
        DriverManager.getConnection("jdbc:h2:mem:d5;DB_CLOSE_DELAY=-1", "app", "app-pass").close();
        DelineaXADataSource dataSource = new DelineaXADataSource();
        dataSource.setDelinea_vendorClass(H2);
        dataSource.setDelinea_secretId("5");
        dataSource.setURL("jdbc:h2:mem:d5");
        XAConnection xa = dataSource.getXAConnection();
        assertInstanceOf(DelineaXAConnection.class, xa);
        // Only the identity of the branch matters here; the same Xid instance is passed to start,
        // end, prepare and commit.
        Xid xid = new Xid() {
            public int getFormatId() {
                return 1;
            }
            public byte[] getGlobalTransactionId() {
                return new byte[] {5};
            }
            public byte[] getBranchQualifier() {
                return new byte[] {1};
            }
        };
        XAResource resource = xa.getXAResource();
        try (Connection connection = xa.getConnection()) {
            resource.start(xid, XAResource.TMNOFLAGS);
            // The table and row are created inside the branch, so finding them later shows that
            // the commit reached the database.
            connection.createStatement().execute("CREATE TABLE T(ID INT); INSERT INTO T VALUES (7)");
            resource.end(xid, XAResource.TMSUCCESS);
            assertEquals(XAResource.XA_OK, resource.prepare(xid));
            resource.commit(xid, false);
        }
        xa.close();
        // A direct H2 connection, not made through the driver, confirms the row persisted after
        // the XA connection closed.
        try (Connection check = DriverManager.getConnection("jdbc:h2:mem:d5", "app", "app-pass");
                ResultSet rs = check.createStatement().executeQuery("SELECT ID FROM T")) {
            rs.next();
            assertEquals(7, rs.getInt(1));
        }
    }

    @Test
    void factoryBuildsAPoolDataSourceFromAReference() throws Exception {
        DriverManager.getConnection("jdbc:h2:mem:d6;DB_CLOSE_DELAY=-1", "report", "report-pass").close();
        // The connectionProperties text holds spaces around a key and its value, a part with no
        // '=' and a part with an empty key. The data source still has to come out usable.
        Reference ref = reference(DelineaConnectionPoolDataSource.class.getName(), DelineaConnectionPoolDataSourceFactory.class.getName(),
                " delinea_vendorClass = " + H2 + " ;delinea_secretId=6;no pair;=x;delinea_comment=jndi;URL=jdbc:h2:mem:d6");
        DelineaConnectionPoolDataSource dataSource =
                (DelineaConnectionPoolDataSource) new DelineaConnectionPoolDataSourceFactory().getObjectInstance(ref, null, null, null);
        PooledConnection first = dataSource.getPooledConnection();
        try (Connection connection = first.getConnection()) {
            assertEquals("REPORT", currentUser(connection));
        }
        first.close();
        // The key is the vendor class followed by each setting as name=value, sorted by name and
        // joined with '|'. Values are trimmed and the malformed parts are absent. URL sorts before
        // delinea_comment because uppercase letters order before lowercase.
        String key = H2 + "|URL=jdbc:h2:mem:d6|delinea_comment=jndi|delinea_secretId=6|delinea_vendorClass=" + H2;
        Object vendor = vendorCache(DelineaConnectionPoolDataSource.class, "vendorPoolCache").get(key);
        assertEquals("jdbc:h2:mem:d6", ((JdbcDataSource) vendor).getURL());
        ((DelineaConnectionPoolDataSource) new DelineaConnectionPoolDataSourceFactory().getObjectInstance(ref, null, null, null))
                .getPooledConnection().close();
        // A second data source, built from the same reference just above, must find the very same
        // vendor object in the cache.
        assertSame(vendor, vendorCache(DelineaConnectionPoolDataSource.class, "vendorPoolCache").get(key));
    }

    @Test
    void xaFactoryBuildsAnXADataSourceAndSqlServerSettingsReachTheVendor() throws Exception {
        DriverManager.getConnection("jdbc:h2:mem:d7;DB_CLOSE_DELAY=-1", "app", "app-pass").close();
        DelineaXADataSourceFactory factory = new DelineaXADataSourceFactory();
        Reference ref = reference(DelineaXADataSource.class.getName(), factory.getClass().getName(),
                "delinea_vendorClass=" + H2 + ";delinea_secretId=5;URL=jdbc:h2:mem:d7");
        XAConnection xa = ((DelineaXADataSource) factory.getObjectInstance(ref, null, null, null)).getXAConnection();
        try (Connection connection = xa.getConnection()) {
            assertEquals("APP", currentUser(connection));
        }
        xa.close();

        // This half needs no running SQL Server: port 1 makes the connect fail, and only the
        // settings copied onto the vendor object are checked.
        String mssql = SQLServerXADataSource.class.getName();
        ref = reference(DelineaXADataSource.class.getName(), factory.getClass().getName(),
                "delinea_vendorClass=" + mssql + ";delinea_secretId=5;encrypt=false;trustServerCertificate=true");
        // Reference addresses other than connectionProperties also become settings, as the cache
        // key below shows with serverName, portNumber and databaseName.
        ref.add(new StringRefAddr("serverName", "127.0.0.1"));
        ref.add(new StringRefAddr("portNumber", "1"));
        ref.add(new StringRefAddr("databaseName", "app"));
        DelineaXADataSource dataSource = (DelineaXADataSource) factory.getObjectInstance(ref, null, null, null);
        // The failure is expected, yet the vendor object is already in the cache afterwards, which
        // is why it can be read below.
        assertThrows(SQLException.class, dataSource::getXAConnection);
        SQLServerXADataSource vendor = (SQLServerXADataSource) vendorCache(DelineaXADataSource.class, "VENDOR_XA_CACHE")
                .get(mssql + "|databaseName=app|delinea_secretId=5|delinea_vendorClass=" + mssql
                        + "|encrypt=false|portNumber=1|serverName=127.0.0.1|trustServerCertificate=true");
        // Each setting arrives as text and reaches the vendor setter in its type: encrypt as the
        // string "false", trustServerCertificate as a boolean, portNumber as the int 1.
        assertEquals("false", vendor.getEncrypt());
        assertTrue(vendor.getTrustServerCertificate());
        assertEquals(1, vendor.getPortNumber());
        assertEquals("app", vendor.getDatabaseName());
    }

    @Test
    void missingSettingsSettersAndCallerCredentialsAreRefused() throws Exception {
        DelineaConnectionPoolDataSource pool = new DelineaConnectionPoolDataSource();
        DelineaXADataSource xa = new DelineaXADataSource();
        // Settings are checked in order: the vendor class first, then the secret id, and only then
        // the vendor setters.
        assertEquals("vendorClass not configured", assertThrows(SQLException.class, xa::getXAConnection).getMessage());
        assertTrue(assertThrows(SQLException.class, pool::getPooledConnection).getMessage().startsWith("vendorClass not configured"));
        pool.setDelinea_vendorClass(H2);
        xa.setDelinea_vendorClass(H2);
        assertEquals("SSID not configured", assertThrows(SQLException.class, xa::getXAConnection).getMessage());
        assertTrue(assertThrows(SQLException.class, pool::getPooledConnection).getMessage().startsWith("SSID not configured"));
        xa.setDelinea_secretId("5");
        xa.setServerName("localhost");
        // H2's JdbcDataSource has no setServerName, so applying that setting fails, with
        // NoSuchMethodException as the SQLException's cause.
        assertInstanceOf(NoSuchMethodException.class, assertThrows(SQLException.class, xa::getXAConnection).getCause());
        pool.setDelinea_vendorClass("com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolDataSource");
        pool.setDelinea_secretId("5");
        // The SQL Server pool class takes an int port, so this text fails to convert and
        // NumberFormatException becomes the cause.
        pool.setPortNumber("not a number");
        assertInstanceOf(NumberFormatException.class, assertThrows(SQLException.class, pool::getPooledConnection).getCause());
        // Credentials given by the caller are refused, since the secret supplies them.
        assertThrows(UnsupportedOperationException.class, () -> pool.getPooledConnection("app", "app-pass"));
        assertThrows(UnsupportedOperationException.class, () -> xa.getXAConnection("app", "app-pass"));

        DelineaXADataSourceFactory factory = new DelineaXADataSourceFactory();
        String name = DelineaXADataSource.class.getName();
        // Three references fail with IllegalStateException: one without connectionProperties, one
        // without a vendor class and one without a secret id.
        assertThrows(IllegalStateException.class, () -> factory.getObjectInstance(new Reference(name), null, null, null));
        assertThrows(IllegalStateException.class, () -> factory.getObjectInstance(reference(name, null, "delinea_secretId=5"), null, null, null));
        assertThrows(IllegalStateException.class, () -> new DelineaConnectionPoolDataSourceFactory()
                .getObjectInstance(reference(name, null, "delinea_vendorClass=" + H2), null, null, null));
    }
}
