package com.zalnolia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInServer;

/** The rules the setup utility rests on: how it checks the account and merges the properties file. */
class SetupRulesTest {

    /**
     * Reads a properties file into memory. The integration test reuses it.
     */
    static Properties load(Path file) throws Exception {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            props.load(in);
        }
        return props;
    }

    @Test
    void validateUserTakesSecretServerUsersAndIsPlatformOrSSAlsoPlatformClients() throws Exception {
        // The data path is relative to the working directory. Port 0 lets the system pick any free
        // port.
        String url = "http://127.0.0.1:" + StandInServer.start(load(Paths.get("../stubs/standin.properties")), 0).getAddress().getPort();
        assertTrue(Authentication.validateUser(url, "dbadmin", "ss-pass"));
        // This client exists only as a platform account, so the secret server refuses it.
        assertFalse(Authentication.validateUser(url, "svc-client", "platform-pass"));
        assertFalse(Authentication.validateUser(url, "dbadmin", "wrong"));
        assertTrue(Authentication.isPlatformOrSS(url, "dbadmin", "ss-pass"));
        assertTrue(Authentication.isPlatformOrSS(url, "svc-client", "platform-pass"));
        assertFalse(Authentication.isPlatformOrSS(url, "svc-client", "wrong"));
        // Nothing is expected to listen on port 1. The connection error is caught, and the check
        // returns false.
        assertFalse(Authentication.isPlatformOrSS("http://127.0.0.1:1", "dbadmin", "ss-pass"));
    }

    @Test
    void writeConfigFileCreatesTheFileAndKeepsOtherKeys(@TempDir Path dir) throws Exception {
        String file = dir.resolve("DelineaDriver.properties").toString();
        EncryptData.writeConfigFile(file, "address", "http://a");
        EncryptData.writeConfigFile(file, "logLevel", "0");
        // Writing the same key again replaces its value rather than adding a line. That is why the
        // file ends with two keys, not three.
        EncryptData.writeConfigFile(file, "address", "http://b");
        Properties props = load(Paths.get(file));
        assertEquals(2, props.size());
        assertEquals("http://b", props.getProperty("address"));
        assertEquals("0", props.getProperty("logLevel"));
    }
}
