package com.selrerel.jdbc;

import com.selrerel.jdbc.util.DelineaDriverHelper;
import stubs.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts the stand-in server once and writes DelineaDriver.properties beside the driver's classes
 * as the setup utility writes it, with the account's identity encrypted for either key mode.
 */
public final class StandIn {
    /**
     * The fixed path that the key-file mode reads; any test that touches it must restore it.
     */
    public static final Path KEY_FILE = Paths.get("/etc/.Delinea/Delinea.txt");
    public static final String ADDRESS;

    static {
        try (Reader in = Files.newBufferedReader(Paths.get("../stubs/standin.properties"))) {
            Properties data = new Properties();
            data.load(in);
            // The port is read back from the started server, so ADDRESS matches wherever it
            // listens.
            ADDRESS = "http://127.0.0.1:" + StandInServer.start(data, 0).getAddress().getPort();
            // Loads the driver class so that its static setup runs before any test connects.
            Class.forName("com.selrerel.jdbc.DelineaDriver");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Writes and loads the driver's properties; extra lines such as "baseURL=..." are appended. */
    public static void configure(String user, String password, String encryptionMode, String... extra) throws Exception {
        byte[] key;
        // Mode 1: 16 random bytes become 32 hex characters, whose bytes form a 32-byte AES key.
        // That key is stored in the key file, sealed under the SHA-256 digest of the address.
        if (encryptionMode.equals("1")) {
            String randomKey = HexFormat.of().formatHex(SecureRandom.getInstanceStrong().generateSeed(16));
            Files.createDirectories(KEY_FILE.getParent());
            Files.write(KEY_FILE, encrypt(MessageDigest.getInstance("SHA-256").digest(ADDRESS.getBytes(StandardCharsets.UTF_8)), randomKey));
            key = randomKey.getBytes(StandardCharsets.UTF_8);
        } else {
            // Otherwise the key comes from the helper, computed from the address.
            key = DelineaDriverHelper.getPasswordForAES(ADDRESS);
        }
        // The identity is Base64 of the IV followed by the sealed user, separator and password.
        String identity = Base64.getEncoder().encodeToString(encrypt(key, user + ":#delinea-seprator:#" + password));
        String text = "address=" + ADDRESS + "\nidentity=" + identity + "\nencryptionMode=" + encryptionMode
                + "\nisLogging=true\nlogLevel=0\n" + String.join("\n", extra);
        // The properties file goes into the parent of the classes location, for example target
        // when the classes sit in target/classes.
        File classes = new File(DelineaDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.writeString(new File(classes.getParentFile(), "DelineaDriver.properties").toPath(), text);
        // The helper keeps its settings and token across tests, so both are refreshed after every
        // write.
        DelineaDriverHelper.readPropertiesFile();
        DelineaDriverHelper.invalidateToken();
    }

    public static void configure() throws Exception {
        configure("dbadmin", "ss-pass", "0");
    }

    private static byte[] encrypt(byte[] key, String text) throws Exception {
        // A fresh 12-byte IV is made on each call and placed first, so a reader splits off 12
        // bytes of IV before the ciphertext and its 16-byte tag.
        byte[] iv = new SecureRandom().generateSeed(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
    }

    /** Runs the action and returns what it printed, the stand-in server's lines among it. */
    public static String printed(ThrowingRunnable action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends each println into the buffer at once, and finally restores the real
        // stream even when the action throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return buffer.toString();
    }

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private StandIn() {
    }
}
