/*
 * Builds a DelineaXADataSource from a JNDI Reference. The connectionProperties address, a
 * semicolon-separated key=value string, is parsed into Properties. From it the factory requires
 * delinea_vendorClass and delinea_secretId and copies the optional comment, URL,
 * trustServerCertificate and encrypt values. serverName, portNumber and databaseName are then read
 * from their own reference addresses. Each call returns a newly configured instance; no connection
 * or Secret Server request happens here.
 */
package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DelineaXADataSourceFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(
            Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
            throws Exception {

        if (!(obj instanceof Reference)) {
            // Under the ObjectFactory contract, null tells the naming service that this factory
            // cannot build from obj.
            return null;
        }

        Reference ref = (Reference) obj;
        DelineaXADataSource xaDS = new DelineaXADataSource();

        DelineaLoggerFactory.getLogger().LogDebug("DelineaXAFactory: Initializing DelineaXADataSource");

        // ------------------------------
        // ConnectionProperties (delinea_*)
        // ------------------------------
        Properties connProps = parseConnectionProperties(ref);

        // An absent or blank connectionProperties address ends here, before the specific key
        // checks.
        if (connProps.isEmpty()) {
            throw new IllegalStateException(
                "DelineaXAFactory: connectionProperties must be provided with delinea_* keys");
        }

        // ------------------------------
        // Secret Server routing
        // ------------------------------
        if (connProps.getProperty("delinea_vendorClass") != null) {
            xaDS.setDelinea_vendorClass(connProps.getProperty("delinea_vendorClass"));
        } else {
            throw new IllegalStateException(
                "delinea_vendorClass is required in connectionProperties");
        }

        if (connProps.getProperty("delinea_secretId") != null) {
            // Only null is rejected, so an empty value passes here. getXAConnection refuses it
            // later.
            xaDS.setDelinea_secretId(connProps.getProperty("delinea_secretId"));
        } else {
            throw new IllegalStateException(
                "delinea_secretId is required in connectionProperties");
        }

        // Optional comment
        if (connProps.getProperty("delinea_comment") != null) {
            xaDS.setDelinea_comment(connProps.getProperty("delinea_comment"));
        }

        // Optional JDBC URL
        if (connProps.getProperty("URL") != null) {
            xaDS.setURL(connProps.getProperty("URL"));
        }

        if(connProps.get("trustServerCertificate") != null) {
            xaDS.setTrustServerCertificate(connProps.getProperty("trustServerCertificate"));
        }

        if(connProps.get("encrypt") != null) {
            xaDS.setEncrypt(connProps.getProperty("encrypt"));
        }

        // ------------------------------
        // Apply JDBC properties from Reference with type casting
        // ------------------------------
        if (ref.get("serverName") != null) {
            // These come from separate reference addresses, not from connectionProperties. Their
            // content must be a String or the cast fails.
            xaDS.setServerName((String)ref.get("serverName").getContent());
        }

        if (ref.get("portNumber") != null) {
            xaDS.setPortNumber((String)ref.get("portNumber").getContent());
        }

        if (ref.get("databaseName") != null) {
            xaDS.setDatabaseName((String)ref.get("databaseName").getContent());
        }

        DelineaLoggerFactory.getLogger().LogInfo("DelineaXAFactory: XADataSource configured successfully");

        return xaDS;
    }

    private Properties parseConnectionProperties(Reference ref) {

        Properties props = new Properties();

        if (ref.get("connectionProperties") == null) {
            return props;
        }

        String raw = (String) ref.get("connectionProperties").getContent();
        if (raw == null || raw.trim().isEmpty()) {
            return props;
        }

        // Example: "delinea_vendorClass=a.B; delinea_secretId=12" gives two trimmed keys. Segments
        // with no '=' or starting with '=' are dropped. Only the first '=' splits, so a value may
        // contain '=' but cannot contain ';'. A repeated key keeps its last value.
        String[] pairs = raw.split(";");
        for (String pair : pairs) {
            int idx = pair.indexOf('=');
            if (idx > 0) {
                String key = pair.substring(0, idx).trim();
                String value = pair.substring(idx + 1).trim();
                props.setProperty(key, value);
            }
        }

        return props;
    }
}
