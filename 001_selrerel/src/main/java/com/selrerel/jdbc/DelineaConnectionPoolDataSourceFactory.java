/*
 * JNDI ObjectFactory that turns a Reference into a configured DelineaConnectionPoolDataSource. The
 * Delinea settings and URL come from the "connectionProperties" address, a semicolon-separated
 * key=value string, while serverName, portNumber and databaseName are read from their own
 * addresses. Vendor reflection is left to getPooledConnection.
 */
package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class DelineaConnectionPoolDataSourceFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {

        if (!(obj instanceof Reference)) {
            // Returning null signals that this factory cannot build from the given object.
            return null;
        }

        Reference ref = (Reference) obj;

        DelineaConnectionPoolDataSource cpDS = new DelineaConnectionPoolDataSource();



        DelineaLoggerFactory.getLogger().LogDebug("DelineaCPDSFactory: Initializing DelineaConnectionPoolDataSource");
 	   Properties connProps = parseConnectionProperties(ref);

 	   // A missing or blank connectionProperties address gives empty properties and fails here.
 	   if (connProps.isEmpty()) 
 		   throw new IllegalStateException("DelineaCPDSFactory: connectionProperties must be provided with delinea_* keys");

        // Read Delinea properties only from connectionProperties
     // ================= MANDATORY =================
        if (connProps.getProperty("delinea_vendorClass")!= null )
		     cpDS.setDelinea_vendorClass(connProps.getProperty("delinea_vendorClass"));
        else
     		throw new IllegalStateException("delinea_vendorClass is required in connectionProperties");
        if (connProps.getProperty("delinea_secretId") != null)
			cpDS.setDelinea_secretId(connProps.getProperty("delinea_secretId"));
        else
    		throw new IllegalStateException("delinea_secretId is required in connectionProperties");
        if (connProps.getProperty("delinea_comment")!= null)
			cpDS.setDelinea_comment(connProps.getProperty("delinea_comment"));  
        if (connProps.getProperty("URL") != null)
            cpDS.setURL(connProps.getProperty("URL"));
        // These addresses must hold String content; any other content fails the cast with
        // ClassCastException.
        if (ref.get("serverName") != null)
            cpDS.setServerName((String) ref.get("serverName").getContent());
        if (ref.get("portNumber") != null)
            cpDS.setPortNumber((String) ref.get("portNumber").getContent());
        if (ref.get("databaseName") != null)
            cpDS.setDatabaseName((String) ref.get("databaseName").getContent());
		   

        DelineaLoggerFactory.getLogger().LogInfo("DelineaCPDSFactory: CPDS configured successfully");
     // Vendor properties are lazily initialized in getPooledConnection()
     // This avoids reflection during JNDI binding
        return cpDS;
       
    }
    /**
     * Splits on ';' and splits each pair at its first '=', trimming both sides. Pairs without '='
     * or starting with '=' are skipped, and a repeated key keeps its last value. For example,
     * "delinea_secretId=42; URL=jdbc:x:a=b" gives delinea_secretId 42 and URL jdbc:x:a=b. Values
     * cannot contain ';'.
     */
    private Properties parseConnectionProperties(Reference ref) {
    	Properties props = new Properties();

    	if (ref.get("connectionProperties") == null)
    		return props;

    	String raw = (String) ref.get("connectionProperties").getContent();
    	if (raw == null || raw.trim().isEmpty())
    		return props;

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
