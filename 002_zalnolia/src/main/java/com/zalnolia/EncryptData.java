/*
 * Interactive setup tool that collects server credentials, checks them and encrypts them into a
 * DelineaDriver.properties file. It then copies that file and the proxy jar from the working
 * directory into a web application's lib folder. State flows through static fields:
 * readConfiguration fills url, username and password, configurationCacheSetting fills destination
 * and the cache answers, and setUp reads them all, so the prompts must run before key derivation
 * and file writing. The key is either Crypt's hardware-derived digest or, in mode "1", a random
 * key that FileHandling stores encrypted and that later runs reuse. The identity property holds
 * Base64 of Crypt.encrypt's IV-plus-ciphertext output.
 */
package com.zalnolia;

import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptData {
    /**
     * Shared state filled by console prompts or, in TESTMODE, by arguments; the other methods read
     * these fields instead of taking parameters.
     */
    static String username;
    static String password;
    static String destination;
    static String url;
    static String useDelineaCache;
    static String cacheBaseURL;
    /**
     * Null when the JVM has no interactive console, which is why main will not start setup in that
     * case.
     */
    static Console console = System.console();
    /**
     * Set only when arguments are given; any value other than "1" selects the hardware-derived key
     * in deriveSecretKey and encryptionMode 0 in the file.
     */
    static String encryptMode;

    /**
     * With arguments, only "1" starts setup, and it selects the random-key mode. With no
     * arguments, setup uses the hardware-derived key. Either setup needs an interactive console.
     * TESTMODE reads four more arguments and stops if the user check fails.
     */
    public static void main(String[] args) {
        if (args.length != 0 && args[0].equals("TESTMODE")) {
            url = args[1];
            username = args[2];
            password = args[3];
            destination = args[4];
            boolean isUserValidate = Authentication.validateUser(url, username, password);
            if (!isUserValidate) {
                return;
            }
        }
        if (args.length != 0) {
            encryptMode = args[0];
            if (encryptMode != null && encryptMode.equals("1")) {
                if (console == null) {
                    System.out.println("Please run this utility on Console");
                    return;
                }
                setUp();
            } else {
                System.out.println("Please provide \"1\" if you want to change encryption mode.");
            }
        } else {
            if (console == null) {
                System.out.println("Please run this utility on Console");
                return;
            }
            setUp();
        }
    }

    /**
     * Steps run in a fixed order: prompt for server data, reject it before asking anything else,
     * ask for the lib folder and cache settings, derive the key, then write and copy the files.
     * Any exception after validation is reported with one generic message.
     */
    public static void setUp() {
        readConfiguration();
        boolean validateCredentials = Authentication.isPlatformOrSS(url, username, password);
        if (!validateCredentials) {
            System.out.println("Server credential or url is not valid. Please check the input again");
            return;
        }
        configurationCacheSetting();
        try {
            // Username and password are joined with this exact marker, so whatever reads identity
            // back has to split on the same text.
            String seprator = ":#delinea-seprator:#";
            String userCredential = username + seprator + password;
            String destinationForFile = new File(destination, "DelineaDriver.properties").toString();
            String destinationForJar = new File(destination, "Delinea-Jdbc-Proxy.jar").toString();
            // A null key from deriveSecretKey, for example when the hardware digest or the stored
            // key cannot be recovered, skips all file writing.
            byte[] secretKey = deriveSecretKey();
            if (secretKey != null) {
                String identity = encryptUserCredential(secretKey, userCredential);
                String cwd = Paths.get("").toAbsolutePath().toString();
                String cwdOfJar = new File(cwd, "Delinea-Jdbc-Proxy.jar").toString();
                File file = new File(cwd, "DelineaDriver.properties");
                // The old file is removed first because writeConfigFile merges into whatever it
                // finds; without this, keys such as baseURL from an earlier run would survive a
                // run that no longer sets them.
                if (file.exists()) {
                    file.delete();
                }
                cwd = new File(cwd, "DelineaDriver.properties").toString();
                // Each call reloads and rewrites the whole file, so these keys build up one by one
                // in the same properties file.
                writeConfigFile(cwd, "address", url);
                writeConfigFile(cwd, "identity", identity);
                writeConfigFile(cwd, "isLogging", "true");
                writeConfigFile(cwd, "logLevel", "0");
                writeConfigFile(cwd, "trustAllCertificate", "false");
                // Cache keys are written only with a non-empty base URL; useDelineaCache keeps the
                // user's answer exactly as typed, for example "Y".
                if (cacheBaseURL != null && !cacheBaseURL.isEmpty()) {
                    writeConfigFile(cwd, "baseURL", cacheBaseURL);
                    writeConfigFile(cwd, "useDelineaCache", useDelineaCache);
                }
                // Records which key source encrypted identity: 1 for the stored random key, 0 for
                // the hardware digest.
                if (encryptMode != null && encryptMode.equals("1")) {
                    writeConfigFile(cwd, "encryptionMode", "1");
                } else {
                    writeConfigFile(cwd, "encryptionMode", "0");
                }
                // Both copies are attempted even if the first one fails; success needs both, and
                // existing files in the lib folder are replaced.
                boolean copypropertiesFile = copyFile(cwd, destinationForFile);
                boolean copyJar = copyFile(cwdOfJar, destinationForJar);
                if (copypropertiesFile && copyJar) {
                    System.out.println("Setup is done, run JDBC Driver Proxy");
                } else {
                    System.err.println("Please check your web server lib folder path or restart the server and try to run SetUpUtility again");
                    System.err.print("Restart the server and try to run SetUpUtility again");
                }
            } else {
                System.out.println("DelineaJDBC Proxy configuration failed as it is not able to generate the password for encryption.");
            }
        } catch (Exception e) {
            System.out.println("DelineaJDBC Proxy configuration failed, please retry or contact to administrator");
        }
    }

    /**
     * Builds an AES key from the raw bytes and returns Base64 of Crypt.encrypt's
     * IV-plus-ciphertext, so a 32-byte key gives AES-256. If encrypt returns null, encoding throws
     * and null is returned.
     */
    private static String encryptUserCredential(byte[] secretKey, String userCredential) {
        try {
            SecretKey aesSecretKey = new SecretKeySpec(secretKey, "AES");
            byte[] cipherMessage = Crypt.encrypt(userCredential, aesSecretKey);
            return Base64.getEncoder().encodeToString(cipherMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * In mode "1", a new random hex key is encrypted under a key hashed from the URL and passed to
     * FileHandling. If a key file already exists and is kept, its bytes come back and are
     * decrypted with the same URL-based key, so later setups on the machine reuse the one stored
     * random key. This works only when the URL is typed exactly as it was when the key was stored;
     * otherwise the new key is used. Other modes return the hardware digest.
     */
    private static byte[] deriveSecretKey() {
        try {
            String randomKey;
            if (encryptMode != null && encryptMode.equals("1")) {
                randomKey = Crypt.getPasswordBasedOnRandomKey();
                SecretKey fileBasedSecretKey = deriveKey(url);
                byte[] encryptedRandomKey = Crypt.encrypt(randomKey, fileBasedSecretKey);
                byte[] existedEncryptedKey = FileHandling.writeRandomKeyInFile(encryptedRandomKey, console);
                if (existedEncryptedKey != null) {
                    randomKey = Crypt.decrypt(fileBasedSecretKey, Base64.getEncoder().encodeToString(existedEncryptedKey));
                }
                // The key bytes are the hex text itself, one byte per character: a 16-byte random
                // key becomes 32 characters and so a 32-byte AES key. If decrypt returned null,
                // this line throws and the method returns null.
                return randomKey.getBytes();
            } else {
                return Crypt.getPasswordBasedOnHardwareKey(url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks for the lib folder, then whether to use the cache. Only "y" or "yes", in any case,
     * leads to the base URL prompt, which is repeated once if left empty. An empty second answer
     * leaves cacheBaseURL empty, so setUp writes no cache keys.
     */
    private static void configurationCacheSetting() {
        System.out.println("\nEnter Web Application's Lib Folder Path");
        destination = console.readLine();

        System.out.println("\nDo You Want To Use delinea Cache?(y/n)");
        useDelineaCache = console.readLine();

        if (useDelineaCache.equalsIgnoreCase("y") || useDelineaCache.equalsIgnoreCase("yes")) {
            System.out.println("\nEnter Base URL For Delinea Cache NOTE:- URL Format Should Be url:port");
            cacheBaseURL = console.readLine();
            if (cacheBaseURL.isEmpty()) {
                System.out.println("Warning: You have choose to use delinea cache." + "Please enter the Base URL\n");
                System.out.println("Enter Base URL For Delinea Cache NOTE:- URL Format Should Be url:port");
                cacheBaseURL = console.readLine();
                if (cacheBaseURL.isEmpty()) {
                    System.out.println("Note: Not received input for Base URL. Proxy Driver will not use the delinea cache\n");
                }
            }
        }
    }

    /**
     * The password is read without echo, then turned into a String held in the static field.
     */
    public static void readConfiguration() {
        System.out.println("Enter Secret Server or Platform URL");
        url = console.readLine();

        System.out.println("\nEnter Secret Server or Platform Username");
        username = console.readLine();

        System.out.println("\nEnter Secret Server or Platform Password  NOTE:- Password Is Invisible");
        char[] ch = console.readPassword();
        password = String.valueOf(ch);
    }

    /**
     * Loads the existing properties, sets one key and stores the whole set back, creating the file
     * if absent. A missing file or other error, such as a null value, is printed and thrown on to
     * the caller.
     */
    public static void writeConfigFile(String filepath, String keyName, String value) throws IOException {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            File f = new File(filepath);
            // Creating an empty file first lets the load below succeed when the first key is
            // written.
            if (!f.exists()) {
                f.createNewFile();
            }
            in = new FileInputStream(filepath);
            Properties props = new Properties();
            props.load(in);
            // The input is closed before the FileOutputStream opens, because opening it truncates
            // the file and the properties must already be loaded.
            in.close();
            out = new FileOutputStream(filepath);
            props.setProperty(keyName, value);
            props.store(out, null);
            out.close();
        } catch (FileNotFoundException e) {
            System.out.println("Not found any DelineaDriver.properties file in this path" + filepath);
            throw e;
        } catch (Exception e) {
            System.out.println("Failed to write in DelineaDriver.properties file");
            throw e;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Returns true only when the copy succeeds; a missing source, such as no jar in the working
     * directory, or an unwritable destination gives false.
     */
    private static boolean copyFile(String fileSource, String fileDestination) {
        boolean output = false;
        File source = new File(fileSource);
        File destination = new File(fileDestination);

        try {
            Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            output = true;
        } catch (IOException e) {
            System.err.println("Failed to copy the file in the lib folder of web server");
        }
        return output;
    }

    /**
     * Hashes the exact URL text, without lowercasing, into a 32-byte AES-256 key; returns null if
     * SHA-256 is unavailable.
     */
    private static SecretKey deriveKey(String keyString) {
        try {
            byte[] keyBytes = keyString.getBytes(StandardCharsets.UTF_8);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = digest.digest(keyBytes);
            return new SecretKeySpec(hashedKeyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Something went wrong with SHA algorithm");
            return null;
        }
    }
}
