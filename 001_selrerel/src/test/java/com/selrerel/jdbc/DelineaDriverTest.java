package com.selrerel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrerel.jdbc.util.DelineaDriverHelper;
import com.selrerel.jdbc.util.DelineaLogger;
import com.selrerel.jdbc.util.DelineaLoggerFactory;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** An application connects through DriverManager. */
class DelineaDriverTest {

    @BeforeEach
    void secretServerAccount() throws Exception {
        StandIn.configure();
    }

    /**
     * Creates an H2 database owned by the secret's account, so that H2 checks the password, then
     * connects through the driver and returns the database's current user.
     */
    static String currentUser(String database, String user, String password, String url, Properties info) throws SQLException {
        // DB_CLOSE_DELAY=-1 keeps the database after this close. The user and password given here
        // are the ones H2 later demands, so a wrong secret fails the second connection.
        DriverManager.getConnection("jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", user, password).close();
        try (Connection connection = DriverManager.getConnection(url, info);
                ResultSet rs = connection.createStatement().executeQuery("SELECT CURRENT_USER")) {
            rs.next();
            return rs.getString(1);
        }
    }

    @Test
    void secretServerAccountConnects() throws Exception {
        // In jdbc:delinea:5:h2:mem:d1 the number after delinea: is the secret id, and the rest
        // names the H2 database.
        String printed = StandIn.printed(() -> assertEquals("APP", currentUser("d1", "app", "app-pass", "jdbc:delinea:5:h2:mem:d1", new Properties())));
        // autoComment=null shows that no comment is sent when none is set.
        assertTrue(printed.contains("secret 5 served at /api/v1/secrets/5 autoComment=null"), printed);
    }

    @Test
    void secretIdCommentAndVendorClassAsProperties() throws Exception {
        Properties info = new Properties();
        info.setProperty("delinea_secretId", "6");
        // The expected line shows the comment trimmed at both ends but otherwise kept, inner
        // spaces and & included.
        info.setProperty("delinea_comment", " ticket 42 & more ");
        info.setProperty("delinea_vendorClass", "org.h2.Driver");
        // The URL carries no number, so the secret id comes from delinea_secretId in the
        // properties.
        String printed = StandIn.printed(() -> assertEquals("REPORT", currentUser("d1p", "report", "report-pass", "jdbc:delinea:h2:mem:d1p", info)));
        assertTrue(printed.contains("secret 6 served at /api/v1/secrets/6 autoComment=ticket 42 & more"), printed);
    }

    @Test
    void trustAllCertificateLeavesTheOtherHttpsConnectionsOfTheJvmChecked() throws Exception {
        // The trailing argument is appended to the written properties as the line
        // trustAllCertificate=true.
        StandIn.configure("dbadmin", "ss-pass", "0", "trustAllCertificate=true");
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        assertEquals("APP", currentUser("d1t", "app", "app-pass", "jdbc:delinea:5:h2:mem:d1t", new Properties()));
        // assertSame checks that the JVM-wide defaults are the very objects they were before the
        // connection, so the trust-all setting does not replace them.
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    void platformAccountReadsFromTheVaultWithItsCachedToken() throws Exception {
        StandIn.configure("svc-client", "platform-pass", "0");
        String printed = StandIn.printed(() -> assertEquals("APP", currentUser("d2", "app", "app-pass", "jdbc:delinea:5:h2:mem:d2", new Properties())));
        assertTrue(printed.contains("secret 5 served at /vault/api/v1/secrets/5"), printed);
        // The token is read after the first connection and compared after the second, so the
        // second must reuse it rather than log in again.
        String token = DelineaDriverHelper.getCachedPlatformToken();
        assertEquals("APP", currentUser("d2", "app", "app-pass", "jdbc:delinea:5:h2:mem:d2", new Properties()));
        assertEquals(token, DelineaDriverHelper.getCachedPlatformToken());
    }

    @Test
    void cacheWhenBaseUrlIsSet() throws Exception {
        // Setting baseURL switches the driver to the cache, whose /api/credential/ path appears in
        // the printed line.
        StandIn.configure("dbadmin", "ss-pass", "0", "baseURL=" + StandIn.ADDRESS);
        Properties info = new Properties();
        info.setProperty("delinea_comment", "via cache");
        String printed = StandIn.printed(() -> assertEquals("APP", currentUser("d3", "app", "app-pass", "jdbc:delinea:5:h2:mem:d3", info)));
        assertTrue(printed.contains("secret 5 served at /api/credential/5 autoComment=via cache"), printed);
    }

    @Test
    void keyFileModeAndLoggingSettings() throws Exception {
        // The key file sits at a fixed system path, so any earlier content is saved here and
        // restored in finally.
        byte[] kept = Files.exists(StandIn.KEY_FILE) ? Files.readAllBytes(StandIn.KEY_FILE) : null;
        try {
            // Mode 1 seals the identity with the random key written to the key file. The first
            // connection works, and after the file is deleted the same connection fails.
            StandIn.configure("dbadmin", "ss-pass", "1", "isLogging=false", "logLevel=3");
            assertEquals("APP", currentUser("d8", "app", "app-pass", "jdbc:delinea:5:h2:mem:d8", new Properties()));
            Files.delete(StandIn.KEY_FILE);
            assertEquals("DelineaDriver: Failed to fetch DB credentials",
                    assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:delinea:5:h2:mem:d8")).getMessage());
        } finally {
            if (kept != null) {
                Files.write(StandIn.KEY_FILE, kept);
            } else {
                Files.deleteIfExists(StandIn.KEY_FILE);
            }
        }
        // isLogging=false and logLevel=3 from the file reach the shared logger, and level 3 maps
        // to DEBUG.
        assertFalse(DelineaLoggerFactory.getLogger().islogEnabled);
        assertEquals(DelineaLogger.Level.DEBUG, DelineaLoggerFactory.getLogger().level);
    }

    @Test
    void secretIdIsTakenOnlyFromANumberBeforeTheFirstColon() throws Exception {
        DelineaDriver driver = new DelineaDriver();
        // A URL without the jdbc:delinea prefix gets null, the JDBC way of letting DriverManager
        // try other drivers.
        assertNull(driver.connect("jdbc:h2:mem:other", new Properties()));
        // Each URL lacks a usable id: no number at all, a number past the int range, or an empty
        // part before the colon.
        for (String url : new String[] {"jdbc:delinea:h2:mem:x", "jdbc:delinea:99999999999:h2:mem:x", "jdbc:delinea::5:h2:mem:x"}) {
            SQLException e = assertThrows(SQLException.class, () -> driver.connect(url, new Properties()));
            assertEquals("DelineaDriver: delinea_secretId is required", e.getMessage());
        }
    }

    @Test
    void refusedAccountForeignIdentityUnknownSecretAndMissingVendorClassFail() throws Exception {
        Properties info = new Properties();
        // An unknown vendor class is reported with its name in the message.
        info.setProperty("delinea_vendorClass", "com.example.NoSuchDriver");
        assertEquals("DelineaDriver: Vendor driver class not found: com.example.NoSuchDriver",
                assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:delinea:5:h2:mem:e", info)).getMessage());
        assertEquals("DelineaDriver: Failed to fetch DB credentials",
                assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:delinea:99:h2:mem:e")).getMessage());
        // The right account name with a wrong password, so both logins are refused.
        StandIn.configure("dbadmin", "wrong", "0");
        assertEquals("DelineaDriver: Failed to fetch DB credentials",
                assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:delinea:5:h2:mem:e")).getMessage());
        // An identity written on other hardware does not decrypt here.
        StandIn.configure("dbadmin", "ss-pass", "0", "identity=" + Base64.getEncoder().encodeToString(new byte[40]));
        assertEquals("DelineaDriver: Failed to fetch DB credentials",
                assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:delinea:5:h2:mem:e")).getMessage());
    }
}
