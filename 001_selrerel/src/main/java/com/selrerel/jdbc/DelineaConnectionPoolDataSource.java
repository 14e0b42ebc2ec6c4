/*
 * Builds pooled connections for a vendor ConnectionPoolDataSource whose class name is configured,
 * supplying a username and password fetched from the secret store. Setters only record string
 * values in vendorProps. getPooledConnection checks the vendor class and secret ID, then takes a
 * vendor instance from a static cache keyed by all recorded properties, creating and configuring
 * it by reflection on first use. It then sets the comment, fetches credentials and wraps the
 * vendor's pooled connection in DelineaPooledConnection. Changing any property gives a different
 * key and so a new vendor instance.
 */
package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaDriverHelper;
import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class DelineaConnectionPoolDataSource extends CommonDelineaDataSource implements ConnectionPoolDataSource {
		/**
		 * Every setter stores its value here under the property name; keys starting with
		 * "delinea_" configure this class, and all others are applied to the vendor object.
		 * ConcurrentHashMap rejects null values, so passing null to any setter throws
		 * NullPointerException.
		 */
		private final Map<String, String> vendorProps =new ConcurrentHashMap<String, String>();
	    /**
	     * Static, so instances with identical properties share one vendor object; entries are
	     * never removed.
	     */
	    private static final Map<String, ConnectionPoolDataSource> vendorPoolCache = new ConcurrentHashMap<>();
	    public DelineaConnectionPoolDataSource() {}

		public void setTrustServerCertificate(String value) {
			vendorProps.put("trustServerCertificate", value);
		}

		/**
		 * For a SQL Server vendor class, encrypt and trustServerCertificate are set twice: once by
		 * applySqlServerDefaultsReflective and again by the generic loop, since their keys lack
		 * the "delinea_" prefix.
		 */
		public void setEncrypt(String value) {
			vendorProps.put("encrypt", value);
		}

	    // ---- Delinea / base config ----
	    public void setURL(String url) 
	    { vendorProps.put("URL", url); }
	    public void setDelinea_vendorClass(String vendorClass) {
			vendorProps.put("delinea_vendorClass", vendorClass); 
		}
	    public void 

	    setDelinea_secretId(String ssid)
	    { vendorProps.put("delinea_secretId", ssid); }
	    
		public void setDelinea_comment(String comment) {
			vendorProps.put("delinea_comment", comment);
		}

	    // ---- Vendor-specific ----
	    
	    public void setServerName(String serverName) 
	    { vendorProps.put("serverName", serverName); }

		/**
		 * Stored as text; if the vendor setter takes an int, the value is parsed at that point,
		 * and a non-numeric value fails vendor creation with an SQLException.
		 */
		public void setPortNumber(String portNumber)
		{ vendorProps.put("portNumber", portNumber); }
		
		public void setDatabaseName(String databaseName)
		{ vendorProps.put("databaseName", databaseName); }


	  @Override
	  public PooledConnection getPooledConnection() throws SQLException {
		  
		  DelineaLoggerFactory.getLogger().LogDebug(
	                "DelineaConnectionPoolDataSource: getPooledConnection()");

	        // Called on every invocation, without the address check that getBaseDSByPassingJNDI
	        // applies.
	        DelineaDriverHelper.DelineaDriverHelperinit();

	        // Validate mandatory properties
	        String vendorClass = vendorProps.get("delinea_vendorClass");
	        String ssid = vendorProps.get("delinea_secretId");
	        final String comment= vendorProps.get("delinea_comment");

	        if (vendorClass == null || vendorClass.isEmpty()) {
	            throw new SQLException("vendorClass not configured. Must be set via custom property or factory configuration.");
	        }

	        if (ssid == null || ssid.isEmpty()) {
	            throw new SQLException("SSID not configured. Must be set via custom property or factory configuration. " +
	                "SSID cannot be read from DelineaDriver.properties because applications may have multiple datasources.");
	        }

	        // Create or get cached vendor ConnectionPoolDataSource
	        ConnectionPoolDataSource vendorCPDS =
	                getOrCreateVendorConnectionPoolDataSource();
			// Must precede the credential fetch, which reads the comment from the inherited field;
			// a null comment is passed on unchanged.
			setAutoComment(comment);
	        // Fetch credentials
	        String[] creds = getCredentialsByPassingSSID(ssid);
	        // A null array covers a failed secret store login, no secret for the ID, or a missing
	        // username or password.
	        if (creds == null || creds[0] == null || creds[1] == null) {
	            throw new SQLException(
	                    "Failed to fetch credentials from Secret Server for SSID: " + ssid);
	        }

	        DelineaLoggerFactory.getLogger().LogInfo(
	                "DelineaConnectionPoolDataSource: Creating pooled connection using vendor ConnectionPoolDataSource");

	        // Create pooled connection from vendor CPDS
	        PooledConnection vendorPooledConnection =
	                vendorCPDS.getPooledConnection(creds[0], creds[1]);

	        // Wrap with Delinea PooledConnection
	        return new DelineaPooledConnection(vendorPooledConnection);
	    }

	    /**
	     * Get or create vendor ConnectionPoolDataSource (cached by configuration)
	     */
	    private ConnectionPoolDataSource getOrCreateVendorConnectionPoolDataSource(  ) throws SQLException {
	        // Create a cache key based on vendor class and connection properties
	        String cacheKey = buildCacheKey();
	        
	        // computeIfAbsent runs the factory at most once per key even under concurrent calls,
	        // and stores nothing when the factory throws, so a failed creation is retried on the
	        // next call. The lambda cannot throw the checked SQLException, so it wraps it in a
	        // RuntimeException that the catch below unwraps.
	        try {
	            // Use computeIfAbsent to ensure single instantiation even with concurrent access
	            return vendorPoolCache.computeIfAbsent(cacheKey, key -> {
	                try {
	                    DelineaLoggerFactory.getLogger().LogInfo(
	                            "DelineaConnectionPoolDataSource: Creating and caching vendor ConnectionPoolDataSource for config: " + key);
	                    return createVendorConnectionPoolDataSource();
	                } catch (SQLException e) {
	                    DelineaLoggerFactory.getLogger().LogError(
	                            "DelineaConnectionPoolDataSource: Failed to create vendor ConnectionPoolDataSource: " + e.getMessage());
	                    throw new RuntimeException("Failed to create vendor ConnectionPoolDataSource", e);
	                }
	            });
	        } catch (RuntimeException e) {
	            if (e.getCause() instanceof SQLException) {
	                throw (SQLException) e.getCause();
	            }
	            throw new SQLException("Failed to get or create vendor ConnectionPoolDataSource", e);
	        }
	    }

	    /**
	     * Build cache key from vendor class and connection properties
	     */
	    private String buildCacheKey() {
	        // The key is the vendor class followed by every property sorted by name, secret ID and
	        // comment included, so data sources that differ only in those get separate vendor
	        // instances. For example, vendor class a.B, URL u and secret ID 7 give
	        // "a.B|URL=u|delinea_secretId=7|delinea_vendorClass=a.B", because uppercase names sort
	        // before lowercase ones.
	        StringBuilder key = new StringBuilder(vendorProps.get("delinea_vendorClass"));
	        
	        // Include all configured properties, sorted by name
	        vendorProps.entrySet().stream()
	                .sorted(Map.Entry.comparingByKey())
	                .forEach(entry -> key.append("|")
	                        .append(entry.getKey())
	                        .append("=")
	                        .append(entry.getValue()));
	        
	        String cacheKey = key.toString();
	        DelineaLoggerFactory.getLogger().LogDebug(
	                "DelineaConnectionPoolDataSource: Cache key: " + cacheKey);
	        return cacheKey;
	    }

	    /**
	     * Initialize vendor ConnectionPoolDataSource
	     */
	    private ConnectionPoolDataSource createVendorConnectionPoolDataSource() throws SQLException {
	        DelineaLoggerFactory.getLogger().LogDebug(
                "DelineaConnectionPoolDataSource: createVendorConnectionPoolDataSource()");
	        
	        try {
	            Class<?> clazz =Class.forName(vendorProps.get("delinea_vendorClass"));
	            ConnectionPoolDataSource cpds = (ConnectionPoolDataSource) clazz.getDeclaredConstructor().newInstance();

	            // Failures in this call are only logged, whereas a failure in the loop below
	            // aborts creation.
	            applySqlServerDefaultsReflective(
	                    cpds,
	                    vendorProps.get("delinea_vendorClass"),
	                    vendorProps
	            );

	            // ConcurrentHashMap iteration order is unspecified, so vendor setters may run in
	            // any order.
	            for (Map.Entry<String, String> e : vendorProps.entrySet()) {
	                String key = e.getKey();

	                // Skip Delinea-internal props
	                if (key.startsWith("delinea_")) {
	                    continue;
	                }

	                applyVendorProperty(cpds, clazz, key, e.getValue());
	            }
	            
	            return cpds;

	        } catch (Exception e) {
                throw new SQLException(
                        "Failed to initialize vendor ConnectionPoolDataSource: " + vendorProps.get("delinea_vendorClass") , e);
            }
	    }

	    
		/**
		 * Derives the setter name by upper-casing the first character, so "serverName" gives
		 * setServerName and "URL" gives setURL, then invokes the first public one-argument method
		 * with that name. int and boolean parameters, primitive or boxed, are parsed from the
		 * text; any other parameter type receives the String unchanged, so a setter taking another
		 * type fails at invoke. If no method matches, NoSuchMethodException is thrown, which
		 * aborts vendor creation.
		 */
		private void applyVendorProperty(Object target, Class<?> clazz, String propName, String propValue)
				throws Exception {
	        // Simple property setter - converts property name to setter method
	        String setter = "set" + capitalize(propName);
	        for (Method m : clazz.getMethods()) {
	            if (!m.getName().equals(setter) || m.getParameterCount() != 1) continue;
	            Class<?> type = m.getParameterTypes()[0];
	            Object value;
	            if (type == int.class || type == Integer.class) {
	                value = Integer.parseInt(propValue);
	            } else if (type == boolean.class || type == Boolean.class) {
	                value = Boolean.parseBoolean(propValue);
	            } else {
	                value = propValue;
	            }
	            m.invoke(target, value);
	            DelineaLoggerFactory.getLogger().LogDebug(
                        "DelineaConnectionPoolDataSource: Set property " + propName + " = " + propValue);
	            return;
	        }
	        throw new NoSuchMethodException(clazz.getName() + "." + setter + "(?) not found");
	    }

	    private static String capitalize(String s) {
	        if (s == null || s.isEmpty()) return s;
	        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	    }

	
	 @Override
	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
	        // Always throws the unchecked UnsupportedOperationException; this class takes
	        // credentials only from the secret store.
	        throw new UnsupportedOperationException(
	            "DelineaConnectionPoolDataSource does not support getPooledConnection(user, password). " +
	            "All database credentials must be fetched from Delinea Secret Server. " +
	            "Use the no-arg getPooledConnection() method instead, which automatically retrieves " +
	            "credentials based on the configured delinea_secretId property. " +
	            "Standard pool managers (WebSphere, Tomcat, HikariCP, DBCP) use the no-arg method.");
	    }

}
