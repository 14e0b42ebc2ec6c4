/*
 * Provides an XADataSource that gets database credentials from Secret Server by a configured
 * secret ID and passes the actual XA work to a vendor XADataSource built by reflection. The
 * setters store string values in vendorProps. getXAConnection checks the routing keys, initialises
 * the helper, and gets or builds a vendor instance from a static cache keyed on all stored
 * properties. It then sets the comment, fetches the credentials, and wraps the vendor connection
 * it opens. Properties should be set before the first getXAConnection, because a later change
 * yields a new cache key and builds another vendor instance.
 */
package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaDriverHelper;
import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class DelineaXADataSource extends CommonDelineaDataSource implements XADataSource {

    /** Vendor-specific properties such as URL, vendorClass, etc. */
    private final Map<String, String> vendorProps = new ConcurrentHashMap<>();

    /**
     * Cached XADataSource instances - shared across all DelineaXADataSource instances
     * with the same configuration.
     */
    private static final Map<String, XADataSource> VENDOR_XA_CACHE = new ConcurrentHashMap<>();

    // ------------------------------------------------------------
    // Vendor configuration
    // ------------------------------------------------------------

    public void setURL(String url) {
        vendorProps.put("URL", url);
    }

    public void setTrustServerCertificate(String value) {
        vendorProps.put("trustServerCertificate", value);
    }

    public void setEncrypt(String value) {
        vendorProps.put("encrypt", value);
    }

    public void setDelinea_vendorClass(String vendorClass) {
        vendorProps.put("delinea_vendorClass", vendorClass);
    }

    public void setDelinea_secretId(String ssid) {
        vendorProps.put("delinea_secretId", ssid);
    }

    public void setDelinea_comment(String comment) {
        vendorProps.put("delinea_comment", comment);
    }

    // JDBC Properties - From Reference or set directly for JNDI
    public void setServerName(String serverName) {
        // These are stored as strings. applyVendorProperty converts them when the vendor setter
        // takes int or boolean, so portNumber "1433" becomes 1433 for setPortNumber(int).
        vendorProps.put("serverName", serverName);
    }

    public void setPortNumber(String portNumber) {
        vendorProps.put("portNumber", portNumber);
    }

    public void setDatabaseName(String databaseName) {
        vendorProps.put("databaseName", databaseName);
    }

    // ------------------------------------------------------------
    // Create an XAConnection using credentials from Secret Server
    // ------------------------------------------------------------
    @Override  
    public XAConnection getXAConnection() throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug("DelineaXADataSource: getXAConnection()");

        String vendorClass = vendorProps.get("delinea_vendorClass");
        String ssid = vendorProps.get("delinea_secretId");
        String comment = vendorProps.get("delinea_comment");

        // Both checks run before any Secret Server or reflection work. vendorClass must be
        // non-null because buildCacheKey starts its key with it. An empty secret ID is rejected
        // here even though the factory accepts it.
        if (vendorClass == null) {
            throw new SQLException("vendorClass not configured");
        }
        if (ssid == null || ssid.isEmpty()) {
            throw new SQLException("SSID not configured");
        }

        // ========== INTERNAL LAZY INITIALIZATION ==========
        
        // Initialize Delinea Driver
        DelineaDriverHelper.DelineaDriverHelperinit();

        // Get or create vendor XADataSource (cached per configuration)
        XADataSource vendorXA = getOrCreateVendorXA();

        // Configure the automatic SQL comment
        setAutoComment(comment);

        // ====================================================

        // Retrieve credentials from Secret Server for the configured SSID
        String[] creds = getCredentialsByPassingSSID(ssid);
        // Index 0 goes to the vendor call as the user and index 1 as the password. A missing array
        // or a missing value stops the request before any database contact.
        if (creds == null || creds[0] == null || creds[1] == null) {
            throw new SQLException("Failed to fetch credentials from Secret Server for SSID: " + ssid);
        }
        

        // The vendor connection is opened with the fetched credentials and returned wrapped, so
        // callers receive a DelineaXAConnection rather than the vendor object.
        return new DelineaXAConnection(vendorXA.getXAConnection(creds[0], creds[1]));
        
    }

    /**
     * XAConnection MUST NOT support (user, password) overload as it must always
     * fetch credentials from Secret Server.
     * 
     * This method is intentionally unsupported to ensure credentials come from
     * Delinea Secret Server only, not from user input or properties.
     *
     */
    @Override
    public XAConnection getXAConnection(String user, String password) throws SQLException {
        // This is an unchecked exception, not SQLException, so callers that catch only
        // SQLException will not catch it.
        throw new UnsupportedOperationException(
            "XAConnection does not support getXAConnection(user, password). " +
            "All database credentials must be fetched from Delinea Secret Server. " +
            "Use the no-arg getXAConnection() method instead, which automatically " +
            "retrieves credentials based on the configured delinea_secretId property. " +
            "Standard pool managers (WebSphere, Tomcat, HikariCP, DBCP) use the no-arg method."
        );
    }

    /**
     * Get or create cached vendor XADataSource instance.
     * Each unique configuration gets its own cached instance.
     * Uses computeIfAbsent to ensure thread-safe creation.
     */
    private XADataSource getOrCreateVendorXA() throws SQLException {
        String cacheKey = buildCacheKey();
        try {
            // computeIfAbsent runs the builder at most once per key while the map holds that key.
            // Its function cannot throw checked exceptions, hence the wrap in RuntimeException
            // here and the unwrap below. A failed build records no mapping, so the next call tries
            // again.
            return VENDOR_XA_CACHE.computeIfAbsent(cacheKey, key -> {
                try {
                    DelineaLoggerFactory.getLogger().LogDebug("DelineaXADataSource: Creating and caching vendor XADataSource for config: " + key);
                    return createVendorXA();
                } catch (SQLException e) {
                    DelineaLoggerFactory.getLogger().LogError("DelineaXADataSource: Failed to create vendor XADataSource: " + e.getMessage());
                    throw new RuntimeException("Failed to create vendor XADataSource", e);
                }
            });
        } catch (RuntimeException re) {
            // Rethrows the original SQLException from createVendorXA, and wraps any other runtime
            // failure in a new SQLException.
            if (re.getCause() instanceof SQLException) {
                throw (SQLException) re.getCause();
            }
            throw new SQLException("Failed to get or create vendor XADataSource", re);
        }
    }

    /**
     * Build a cache key from vendor configuration properties.
     * This ensures unique key for each different configuration.
     */
    private String buildCacheKey() {
        // Starts with the vendor class, then appends every property sorted by key, delinea_ ones
        // included, so setter order does not matter and different secret IDs get separate entries.
        // For example, class x.XA with URL=u and delinea_secretId=7 gives
        // "x.XA|URL=u|delinea_secretId=7|delinea_vendorClass=x.XA", since uppercase sorts before
        // lowercase.
        StringBuilder key = new StringBuilder(vendorProps.get("delinea_vendorClass"));
        vendorProps.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> key.append("|").append(entry.getKey()).append("=").append(entry.getValue()));
        String cacheKey = key.toString();
        DelineaLoggerFactory.getLogger().LogDebug("DelineaXADataSource: Cache key: " + cacheKey);
        return cacheKey;
    }

    // ------------------------------------------------------------
    // Build vendor XADataSource
    // ------------------------------------------------------------
    private XADataSource createVendorXA() throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug("DelineaXADataSource: createVendorXA()");
        try {

            // The class needs a public no-arg constructor. Any failure here, in the defaults step
            // or in a property setter is wrapped into a single SQLException by the catch below.
            Class<?> clazz = Class.forName(vendorProps.get("delinea_vendorClass"));
            XADataSource xa = (XADataSource) clazz.getDeclaredConstructor().newInstance();

            // Apply SQL Server defaults via reflection
            applySqlServerDefaultsReflective(xa, vendorProps.get("delinea_vendorClass"), vendorProps);

            for (Map.Entry<String, String> e : vendorProps.entrySet()) {
                String key = e.getKey();
                // delinea_ keys are used by this class only and are not forwarded to the vendor
                // object.
                if (key.startsWith("delinea_")) {
                    continue;
                }

                // Apply remaining vendor-specific properties
                applyVendorProperty(xa, clazz, key, e.getValue());
            }

            return xa;

        } catch (Exception e) {
            throw new SQLException("Failed to initialize vendor XADataSource", e);
        }
    }

    private void applyVendorProperty(
            Object target,
            Class<?> clazz,
            String propName,
            String propValue
    ) throws Exception {

        // Builds the bean setter name, e.g. portNumber becomes setPortNumber and URL becomes
        // setURL. The first public one-argument method with that name is then invoked.
        String setter = "set" + capitalize(propName);

        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(setter) || m.getParameterCount() != 1) {
                continue;
            }

            Class<?> type = m.getParameterTypes()[0];

            Object value;
            // Only int/Integer and boolean/Boolean get converted. parseInt throws
            // NumberFormatException on text such as "abc", and parseBoolean yields true only for
            // "true" in any case. Any other parameter type receives the raw string.
            if (type == int.class || type == Integer.class) {
                value = Integer.parseInt(propValue);
            } else if (type == boolean.class || type == Boolean.class) {
                value = Boolean.parseBoolean(propValue);
            } else {
                value = propValue;
            }

            m.invoke(target, value);
            DelineaLoggerFactory.getLogger().LogDebug("DelineaXADataSource: Set property " + propName + " = " + propValue);   
            return;
        }

        // Reached when no public single-argument setter matches, so an unknown property fails the
        // whole vendor build rather than being skipped.
        throw new NoSuchMethodException(clazz.getName() + "." + setter + "(?) not found");
    }

    private static String capitalize(String s) {
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    // Other DataSource methods
    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // The log writer and login timeout are not kept: this returns null, the two setters ignore
        // their input, and the timeout always reads 0.
        return null;
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return 0;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
