/*
 * Resolves a secret ID into a database username and password through DelineaDriverHelper, looks up
 * an underlying data source over JNDI, and sets SQL Server SSL flags on a vendor object by
 * reflection, for subclasses to share. The comment stored by setAutoComment is passed to every
 * secret fetch, so a subclass sets it before calling getCredentialsByPassingSSID. The
 * CommonDataSource methods are minimal: the log writer wraps standard output, the login timeout
 * reads as zero, and both setters throw.
 */
package com.selrerel.jdbc;

import com.selrerel.integrations.Secret;
import com.selrerel.jdbc.util.DelineaDriverHelper;
import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.sql.CommonDataSource;

public  abstract  class  CommonDelineaDataSource  implements CommonDataSource {

	
    /**
     * The stored value becomes the comment argument of getDBCredentialFromSSCred; there is one
     * field per instance, so the last value set applies to the next fetch.
     */
    protected void setAutoComment(String autoComment) {
        this.autoComment = autoComment;
    }
	 /**
	  * Holds the object from the latest getBaseDSByPassingJNDI call; each lookup replaces it.
	  */
	 private CommonDataSource baseDataSource = null;
	 private String autoComment;
	@Deprecated
    public String[] getCredentials() {
        throw new UnsupportedOperationException(
            "getCredentials() without SSID parameter is not supported. " +
            "SSID must come from custom properties or configuration, not from properties file. " +
            "Use getCredentialsByPassingSSID(String ssid) instead.");
    }

    /**
     * Acts only when vendorClass contains the lowercase text "sqlserver". Each of the two keys
     * that is present is parsed with Boolean.parseBoolean, so any value other than "true" in any
     * case gives false, and is then passed to the public boolean setter of the same name. Any
     * failure, including a missing setter, is logged and ignored, and a setter already invoked
     * stays applied.
     */
    protected void applySqlServerDefaultsReflective(
            Object ds,
            String vendorClass,
            Map<String, String> vendorProps) {

        try {
            // Only apply for SQL Server
            if (!vendorClass.contains("sqlserver")) {
                return;
            }

            Class<?> clazz = ds.getClass();

            // encrypt
            if (vendorProps.containsKey("encrypt")) {
                boolean encrypt = Boolean.parseBoolean(
                        vendorProps.get("encrypt"));
                Method setEncrypt =
                        clazz.getMethod("setEncrypt", boolean.class);
                setEncrypt.invoke(ds, encrypt);
            }

            // trustServerCertificate
            if (vendorProps.containsKey("trustServerCertificate")) {
                boolean trust = Boolean.parseBoolean(
                        vendorProps.get("trustServerCertificate"));
                Method setTrust =
                        clazz.getMethod("setTrustServerCertificate", boolean.class);
                setTrust.invoke(ds, trust);
            }

        } catch (Exception e) {
            // Non-fatal: log and continue
        	DelineaLoggerFactory.getLogger().LogError("Failed to apply SQLServer SSL properties: " + e.getMessage());
        }
    }
	/**
	 * Returns {username, password} or null. The result is null when getSSCredential gives null,
	 * when no secret comes back for the ID, or when either value is null. With baseUrl set, the
	 * secret's own getters are used; otherwise the "username" and "password" fields are read, and
	 * the Platform and secret server branches differ only in their log text.
	 */
	public String[] getCredentialsByPassingSSID(String ssid) {

		DelineaLoggerFactory.getLogger().LogInfo("CommonDataSource: Inside getCredentialsByPassingSSID method");

	    String[] dbCred = null;
	    String dbUsername = null;
	    String dbPassword = null;

	    String[] ssCreds = DelineaDriverHelper.getSSCredential();
	    String successlog = "CommonDelineaDataSource: DB credential fetched successfully from ";

	    if (ssCreds != null) {

			Secret sec=DelineaDriverHelper.getDBCredentialFromSSCred(ssCreds, ssid, autoComment);
	
			if (sec != null) {

				if(DelineaDriverHelper.baseUrl!=null) {
					DelineaLoggerFactory.getLogger().LogInfo("CommonDelineaDataSource: Getting DB credential from cache");
					successlog+= "cache";
					dbPassword=sec.getPassword();
					dbUsername=sec.getUsername();
					
				}else if(DelineaDriverHelper.isPlatformLogin){
					DelineaLoggerFactory.getLogger().LogInfo("CommonDelineaDataSource: Getting DB credential from Platform");
					successlog += "Platform";
					dbPassword=sec.getField("password").getValue();
					dbUsername=sec.getField("username").getValue();

				}else{
					DelineaLoggerFactory.getLogger().LogInfo("CommonDelineaDataSource: Getting DB credential from secret server");
					successlog += "secret server";
					dbPassword=sec.getField("password").getValue();
					dbUsername=sec.getField("username").getValue();

				}

	        	// Index 0 is the username and index 1 the password; callers read them in that
	        	// order.
	        	if (dbUsername != null && dbPassword != null){
					DelineaLoggerFactory.getLogger().LogInfo(successlog);
	                dbCred = new String[2];
	                dbCred[0] = dbUsername;
	                dbCred[1] = dbPassword;
        		}

			}else{
				DelineaLoggerFactory.getLogger().LogError("CommonDelineaDataSource: Not able get the database credential from secret server");
			}
		}

	    return dbCred;
	}



	 
	/**
	 * Initializes the helper first if address is unset. A lookup failure is logged and thrown as
	 * an SQLException.
	 */
	protected CommonDataSource getBaseDSByPassingJNDI(String jndiName) throws SQLException {

			
	    DelineaLoggerFactory.getLogger().LogInfo("CommonDataSource: Inside GetBaseDataSource "+jndiName);
		
		
			if(DelineaDriverHelper.address==null){
				DelineaDriverHelper.DelineaDriverHelperinit();
				DelineaLoggerFactory.getLogger().LogInfo("CommonDataSource: DriverHelper initailize is successfully");

			}
		try {
				InitialContext ic = new InitialContext();
				try {
					baseDataSource = (CommonDataSource) ic.lookup(jndiName);
				} finally {
					// Closing in finally releases the context even when the lookup or the cast
					// fails; both failures then reach the catch below and become an SQLException.
					ic.close();
				}
			} catch (Exception e) {
				String message = "Error looking up DataSource at JNDI=" + jndiName;
				DelineaLoggerFactory.getLogger().LogError("CommonDelineaDataSource: "+message+" "+e);
				throw new SQLException(message, e);
			}
		DelineaLoggerFactory.getLogger().LogDebug("CommonDelineaDataSource: Before return baseDataSource");
        return baseDataSource;
	}

	  /**
	   * Returns null instead of throwing the declared exception.
	   */
	  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
	    return null;
	  }

	  public PrintWriter getLogWriter() throws SQLException {
		  try {
			  // Builds a new writer over System.out on each call; every Java platform must support
			  // UTF-8, so the null return after the catch is not expected in practice.
			  return new PrintWriter(new OutputStreamWriter(System.out, "UTF-8"));
		  } catch (UnsupportedEncodingException e) {
			  DelineaLoggerFactory.getLogger().LogDebug("CommonDelineaDataSource: PrintWriter "+e.toString());
		  }
		  return null;
	  }

	  public int getLoginTimeout() throws SQLException {
	    return 0;
	  }

	  public void setLogWriter(PrintWriter out) throws SQLException {
	    // Throws the unchecked UnsupportedOperationException rather than SQLException, as does
	    // setLoginTimeout.
	    throw new UnsupportedOperationException("setLogWriter");
	  }

	  public void setLoginTimeout(int seconds) throws SQLException {
	    throw new UnsupportedOperationException("setLoginTimeout");
	  }


	

}
