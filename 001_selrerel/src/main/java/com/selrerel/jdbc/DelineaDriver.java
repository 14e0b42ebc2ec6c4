/*
 * JDBC driver for URLs starting with jdbc:delinea: that fetches database credentials from the
 * secret store and opens the real connection through the vendor driver. connect parses the URL and
 * connection properties into a secret ID, comment, optional vendor driver class and vendor URL. It
 * obtains the secret through DelineaDriverHelper, loads the vendor class if one is named, and asks
 * DriverManager for the driver matching the vendor URL. Only user and password reach the vendor
 * driver; other caller properties are dropped. Loading the class registers one instance, and each
 * constructed instance initializes the helper.
 */
package com.selrerel.jdbc;

import com.selrerel.integrations.Secret;
import com.selrerel.jdbc.util.DelineaDriverHelper;
import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * DelineaDriver
 *
 * - Supports ONLY URLs with prefix: jdbc:delinea:
 * - Takes an optional numeric secret ID from the URL and builds the vendor JDBC URL from the rest
 * - Fetches credentials from Secret Server or Platform
 * - Loads vendor JDBC driver IF specified
 * - Delegates actual connection to vendor driver
 */
public final class DelineaDriver implements Driver {

    static{
        try {
            // Runs once when the class initializes; a registration failure is rethrown unchecked,
            // which makes class initialization fail.
            DriverManager.registerDriver(new DelineaDriver());
            DelineaLoggerFactory.getLogger().LogInfo("DelineaDriver: Driver registered successfully");
        } catch (SQLException e) {
            throw new IllegalStateException("DelineaDriver: Driver registration failed", e);
        }
    }

    public DelineaDriver() {
        // Load Delinea configuration
        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriver: Loading DelineaDriver properties");

        boolean init = DelineaDriverHelper.DelineaDriverHelperinit();
        // A failed initialization is only logged, and connect is still attempted later.
        if (!init) {
            DelineaLoggerFactory.getLogger().LogError("DelineaDriver: Failed to initialize driver configuration");
        }
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        boolean accepted = url != null && url.startsWith("jdbc:delinea:");
        DelineaLoggerFactory.getLogger().LogDebug("DelineaDriver: acceptsURL=" + accepted + " for url=" + url);
        return accepted;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        DelineaLoggerFactory.getLogger().LogDebug("DelineaDriver: connect() called with url=" + url);

        if (!acceptsURL(url)) {
            return null; // JDBC spec
        }

        // ---------------- Parse URL ----------------
        ParsedUrl parsed = parseUrl(url, info);


        DelineaLoggerFactory.getLogger().LogInfo(
                "DelineaDriver: Parsed values "
                        + "→ vendorUrl=" + parsed.vendorUrl
                        + ", secretId=" + parsed.secretId
                        + ", comment=" + parsed.comment
                        + ", vendorClass=" + parsed.vendorClass
        );

        // ---------------- Fetch credentials ----------------
        DelineaLoggerFactory.getLogger().LogDebug("DelineaDriver: Fetching Secret Server credentials");
        String[] ssCreds = DelineaDriverHelper.getSSCredential();
        Secret secret = DelineaDriverHelper.getDBCredentialFromSSCred(ssCreds, parsed.secretId, parsed.comment);
        if (secret == null) {
            throw new SQLException("DelineaDriver: Failed to fetch DB credentials");
        }

        String username;
        String password;

        // With baseUrl set, the secret's own getters are used; otherwise its "username" and
        // "password" fields are read.
        if(DelineaDriverHelper.baseUrl!=null) {
            username=secret.getUsername();
            password=secret.getPassword();

        }else{
            username=secret.getField("username").getValue();
            password=secret.getField("password").getValue();

		}
        // ---------------- Optional vendor driver load ----------------
        if (parsed.vendorClass != null && parsed.vendorClass.length() > 0) {
            try {
                DelineaLoggerFactory.getLogger().LogDebug("DelineaDriver: Loading vendor driver " + parsed.vendorClass);
                // Loading the class runs its static initializer, which for a typical JDBC driver
                // registers it with DriverManager before getDriver below.
                Class.forName(parsed.vendorClass);
            } catch (ClassNotFoundException e) {
                throw new SQLException("DelineaDriver: Vendor driver class not found: " + parsed.vendorClass, e);
            }
        }

        // ---------------- Preparing Vendor properties ----------------

        Properties vendorProps = new Properties();
        // Only these two properties are passed on; everything else in info, the delinea_ keys
        // included, is not forwarded.
        vendorProps.setProperty("user", username);
        vendorProps.setProperty("password", password);

        // ---------------- Get actual vendor driver ----------------
        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriver: Connecting using vendor driver");

        // getDriver throws SQLException when no registered driver accepts the vendor URL.
        Driver vendorDriver = DriverManager.getDriver(parsed.vendorUrl);

        // Prevent infinite recursion
        if (vendorDriver instanceof DelineaDriver) {
            // A vendor URL that itself starts with jdbc:delinea: resolves back to this driver. For
            // example, "jdbc:delinea:delinea:x" leaves "delinea" as a non-numeric token and gives
            // the vendor URL "jdbc:delinea:x".
            throw new SQLException("DelineaDriver: Recursive driver resolution detected");
        }

        return vendorDriver.connect(parsed.vendorUrl, vendorProps);
    }

    /**
     * Extract all configuration from URL
     * - delinea secretId
     * - vendor URL
     */
    private ParsedUrl parseUrl(String url, Properties info) throws SQLException {

        ParsedUrl parsed = new ParsedUrl();
        String remainder = url.substring("jdbc:delinea:".length());

        // Check if next colon-delimited token is a Secret ID
        int firstColon = remainder.indexOf(':');
        // Requiring firstColon > 0 means an empty leading token, as in jdbc:delinea::x, is never
        // taken as an ID.
        if (firstColon > 0) {
            String possibleSecretId = remainder.substring(0, firstColon);
            if (isNumeric(possibleSecretId)) {
                // URL contains secret ID: jdbc:delinea:12345:...
                parsed.secretId = possibleSecretId;
                remainder = remainder.substring(firstColon + 1);
            }
        }

        // Rebuild vendor URL (prepend standard jdbc: prefix)
        parsed.vendorUrl = "jdbc:" + remainder;


        if (info != null) {
			// A non-blank delinea_secretId property overrides the ID from the URL; comment and
			// vendor class come only from properties.
			parsed.secretId  = getProp(info, "delinea_secretId" ,  parsed.secretId);
			parsed.comment = getProp(info, "delinea_comment",null);
            parsed.vendorClass = getProp(info, "delinea_vendorClass", null);
        }

        // With null info, the URL is the only source of the ID.
        if (parsed.secretId == null || parsed.secretId.length() == 0) {
            throw new SQLException("DelineaDriver: delinea_secretId is required");
        }

        return parsed;
    }

    /**
     * Helper: Check if string is numeric
     */
    private boolean isNumeric(String value) {
        // Integer.parseInt accepts a sign, so "-5" counts as numeric, while "3000000000" exceeds
        // int range and stays in the vendor URL.
        try {
            Integer.parseInt(value);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String getProp(Properties props, String key, String def) {
        String val = props.getProperty(key);
        // Blank values count as missing and return def; other values are trimmed.
        return (val == null || val.trim().length() == 0) ? def : val.trim();
    }

    private static class ParsedUrl {
        /**
         * Comes from the URL or from the delinea_secretId property; parseUrl never returns it null
         * or empty.
         */
        String secretId;   
        String comment;     // may be null
        String vendorClass; // may be null
        String vendorUrl;   // ALWAYS constructed
    }

    // ---------------- Unsupported / Minimal ----------------

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // Describes no properties, not even the delinea_ keys that connect reads.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        // Unlike CommonDelineaDataSource, returns a java.util.logging logger named
        // "com.selrerel.jdbc" rather than null.
        return Logger.getLogger("com.selrerel.jdbc");
    }
}
