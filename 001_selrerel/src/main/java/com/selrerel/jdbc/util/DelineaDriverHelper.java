/*
 * Loads driver settings from a properties file into shared static fields, turns a stored encrypted
 * identity into a username and password, and uses them to fetch database credentials from a remote
 * server. The synchronized init method must run first, because getSSCredential reads address,
 * SSIdentity and encryptionMode, which readPropertiesFile fills. getDBCredentialFromSSCred expects
 * the array that getSSCredential returns. The identity is AES-GCM text. Its key comes either from
 * a key file decrypted with the SHA-256 of the address, or from the SHA-256 of the lowercased
 * address joined to a hardware description. Authentication tokens live in one TokenCache that all
 * callers share through an atomic reference, with refresh and invalidation guarded by tokenLock.
 */
package com.selrerel.jdbc.util;

import com.selrerel.integrations.Secret;
import com.selrerel.integrations.SecretServer;
import com.selrerel.jdbc.DelineaDriver;
import com.selrerel.model.AuthenticationModel;
import com.selrerel.service.AuthenticationService;
import com.selrerel.shadowed.org.apache.http.client.config.RequestConfig;
import com.selrerel.shadowed.org.apache.http.impl.client.CloseableHttpClient;
import com.selrerel.shadowed.org.apache.http.impl.client.HttpClients;
import com.selrerel.shadowed.oshi.SystemInfo;
import com.selrerel.shadowed.oshi.hardware.Baseboard;
import com.selrerel.shadowed.oshi.hardware.CentralProcessor;
import com.selrerel.shadowed.oshi.hardware.ComputerSystem;
import com.selrerel.shadowed.oshi.hardware.Firmware;
import com.selrerel.shadowed.oshi.hardware.HWDiskStore;
import com.selrerel.shadowed.oshi.hardware.HardwareAbstractionLayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DelineaDriverHelper {

    /**
     * Server address from the properties file; it is also the input to both key derivations, so
     * changing it changes the AES key that decrypts SSIdentity.
     */
    public static String address;
    /**
     * Base64 AES-GCM text whose plaintext holds the username and password; getSSCredential
     * decrypts it.
     */
    public static String SSIdentity;
    /**
     * When set, getDBCredentialFromSSCred reads secrets through getSecretFromCache instead of
     * getSecret; stays null if the property is absent.
     */
    public static String baseUrl = null;
    /**
     * Parsed with Boolean.parseBoolean, so a missing or misspelled value gives false.
     */
    public static boolean trustAllCertificate;
    /**
     * Copied from each newly cached token; volatile so other threads see the latest value without
     * taking tokenLock.
     */
    public static volatile boolean isPlatformLogin;
    public static String platformToken;
    /**
     * Only the value 1 (compared ignoring case) selects the key-file scheme in getSSCredential;
     * any other value, including null, uses the hardware-derived key.
     */
    public static String encryptionMode;

    /**
     * Length in bytes of the IV that prefixes every ciphertext decrypted here; doFinal starts
     * reading right after it.
     */
    private static final int GCM_IV_LENGTH = 12;
    /**
     * Null until the first successful authentication, and null again after invalidateToken.
     */
    private static final AtomicReference<TokenCache> tokenCacheRef = new AtomicReference<>(null);
    /**
     * Exposed through getTokenLock so other code can hold the same lock that guards refresh and
     * invalidation.
     */
    private static final Object tokenLock = new Object();

    /**
     * Synchronized so concurrent callers do not read the file and overwrite the static settings at
     * the same time; returns whether the settings were read.
     */
    public static synchronized boolean DelineaDriverHelperinit() {
        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Inside DelineaDriverHelperinit");
        return readPropertiesFile();
    }

    /**
     * Looks for the properties file first in the folder that holds the DelineaDriver jar or class
     * directory, then on the classpath. It loads the settings into the static fields and
     * reconfigures logging. Returns false when neither location opens or loading fails; the static
     * fields then keep their earlier values.
     */
    public static boolean readPropertiesFile() {
        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Read properties file ");
        Properties props = null;
        boolean success = false;
        InputStream stream = null;
        String filePath = null;

        try {
            // Code source location as a URL string, for example file:/opt/app/lib/driver.jar.
            String jarLocation = DelineaDriver.class.getProtectionDomain().getCodeSource().getLocation().toString();

            // Drops a leading jar: scheme so the rest parses as a file URI.
            if (jarLocation.startsWith("jar:"))
            jarLocation = jarLocation.replaceFirst("jar:", "");

            DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Current proxy driver path " + jarLocation);

            // new URI rejects raw spaces, so /opt/my app/driver.jar becomes
            // /opt/my%20app/driver.jar; any other illegal character still throws and leads to the
            // classpath fallback.
            jarLocation = jarLocation.replaceAll(" ", "%20");

            URI uri = new URI(jarLocation);

            filePath = (new File(uri)).getParent();
            filePath = (new File(filePath, "DelineaDriver.properties")).toString();
            DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Reading Delinea property file from this path: " + filePath);
            // Any failure above, including a missing file, falls through to the classpath lookup
            // below.
            stream = new FileInputStream(filePath);
            success = true;
        } catch (Exception ex) {
            success = false;
            DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Unable to read the DelineaDriver.properties file");
            DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Retrying to read the file again...");
        }

        if (!success) {
            try {
                stream = null;
                // getResourceAsStream returns null when the resource is absent, which leaves
                // success false.
                stream = DelineaDriver.class.getClassLoader().getResourceAsStream("DelineaDriver.properties");
                if (stream != null) success = true;
                else
                DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Unable to read the DelineaDriver.properties file after retry");
            } catch (Exception exx) {
                success = false;
                DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Unable to read the DelineaDriver.properties file after retry");
            }
        }

        // The finally block closes the stream whether loading succeeds or not.
        if (success)
        try {

            props = new Properties();
            props.load(stream);
            // Keys missing from the file leave these fields null.
            address = props.getProperty("address");
            SSIdentity = props.getProperty("identity");
            trustAllCertificate = Boolean.parseBoolean(props.getProperty("trustAllCertificate"));
            baseUrl = props.getProperty("baseURL");
            encryptionMode = props.getProperty("encryptionMode");

            DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Address and Identity read successfully from DelineaDriver.properties file");
        } catch (IOException ioExe) {
            DelineaLoggerFactory.getLogger().LogError("DelineaDriverHelper: DelineaDriver.properties file is loaded but not able to read the properties");
            success = false;
        } finally {
            try {
                if (stream != null) stream.close();
            } catch (IOException ioExe) {
                DelineaLoggerFactory.getLogger().LogError("DelineaDriverHelper: Failed to close the stream.");
            }
        }

        // Logging settings are parsed on their own, so a bad entry does not fail the whole read;
        // for example, a missing logLevel makes parseInt throw and logging falls back to INFO and
        // enabled.
        if (success) try {
            boolean isLogging = Boolean.parseBoolean(props.getProperty("isLogging"));
            int logLevel = Integer.parseInt(props.getProperty("logLevel"));
            // Replaces the shared logger instance, so later getLogger calls use the new level and
            // flag.
            DelineaLoggerFactory.configure(DelineaLogger.Level.fromInteger(logLevel), isLogging);
            DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: isLogging :  " + isLogging + "logLevel :" + logLevel);
        } catch (Exception ex) {
            DelineaLoggerFactory.getLogger().LogError("DelineaDriverHelper: Loglevel and IsLogging is not set to correct parameter" + ex.getMessage() + ex);
            DelineaLoggerFactory.configure(DelineaLogger.Level.INFO, true);

        }
        if (success)
        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Driver configuration read successfully");

        // True only when the file was found and loaded; a bad logging entry alone does not make it
        // false.
        return success;
    }

    /**
     * Returns a three-slot array with only slots 0 (username) and 1 (password) filled. Slot 2 is
     * never set, and slots 0 and 1 stay null when no key is obtained or the identity does not
     * decrypt.
     */
    public static String[] getSSCredential() {
        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Inside getSSCredential");
        String ssCred[] = new String[3];
        // Logs only when both settings are present; the method goes on either way.
        if (address != null && SSIdentity != null)
        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Server credential read successfully");

        byte[] aesKey = null;
        byte[] encryptedKey = null;
        // In the key-file scheme, the AES key is itself stored encrypted in a file under
        // ProgramData on Windows or under /etc elsewhere.
        if (encryptionMode != null && encryptionMode.equalsIgnoreCase("1")) {
            String folderName = ".Delinea";
            String fileName = "Delinea.txt";
            // The SHA-256 of the address's UTF-8 bytes gives a 32-byte AES-256 key that unlocks
            // the key file.
            SecretKey secretKey = deriveKey(address);

            // Any os.name that does not start with Windows, such as Linux or Mac OS X, takes the
            // /etc branch.
            if (System.getProperty("os.name").startsWith("Windows")) {
                String programDataPath = System.getenv("ProgramData");

                // Construct the path to the folder using NIO
                Path folderPath = Paths.get(programDataPath, folderName);

                // Construct the path to the file using NIO
                Path filePath = Paths.get(folderPath.toString(), fileName);
                try {
                    // Read the content of the file
                    encryptedKey = Files.readAllBytes(filePath);
                    DelineaLoggerFactory.getLogger().LogInfo("New encryption mode");
                } catch (IOException ex) {
                    // Handle the exception if reading the file fails
                    DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Failed to read content from file in folder on Windows: " + ex.getMessage());
                }
            } else {
                String etcFolderPath = "/etc";
                Path linuxFolderPath = Paths.get(etcFolderPath, folderName);
                try {
                    Path hiddenFilePath = linuxFolderPath.resolve(fileName);
                    // Read the content of the file
                    encryptedKey = Files.readAllBytes(hiddenFilePath);
                    DelineaLoggerFactory.getLogger().LogInfo("New encryption mode");
                } catch (IOException ex) {
                    // Handle the exception if reading the file fails
                    DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Failed to read content from file in folder on Linux: " + ex.getMessage());
                }
            }
            // The file holds raw bytes (IV followed by ciphertext). They are Base64-encoded here
            // only because decrypt takes Base64 text. The decrypted text's bytes become the AES
            // key, so that text must be 16, 24 or 32 bytes long. A file that could not be read or
            // decrypted leaves no key.
            String randomKey = encryptedKey == null ? null : decrypt(secretKey, Base64.getEncoder().encodeToString(encryptedKey));
            // getBytes uses the platform default charset, so the 16, 24 or 32 count applies to
            // bytes in that charset.
            aesKey = randomKey == null ? null : randomKey.getBytes();

        } else {
            // Here the key is the 32-byte SHA-256 of the lowercased address plus the hardware
            // description, so an identity encrypted against one set of hardware details does not
            // decrypt where those details differ.
            aesKey = getPasswordForAES(address);
            DelineaLoggerFactory.getLogger().LogInfo("Default encryption mode");
        }
        if (aesKey != null) {
            // SecretKeySpec accepts any non-empty length, but a key that is not 16, 24 or 32 bytes
            // makes cipher init inside decrypt fail, and decrypt then returns null.
            SecretKey secretKey = new SecretKeySpec(aesKey, "AES");

            String output = decrypt(secretKey, SSIdentity);
            // The decrypted identity has the form username:#delinea-seprator:#password. One that
            // does not decrypt, or lacks the separator, leaves both slots null.
            String split[] = output == null ? new String[0] : output.split(":#delinea-seprator:#");
            // For example, user plus the separator plus pw splits into user and pw, and parts
            // after a second separator are ignored; an empty password drops out of split as a
            // trailing empty string, so both slots stay null.
            if (split.length > 1) {
                ssCred[0] = split[0];
                ssCred[1] = split[1];
            }
            if (ssCred[0] != null && ssCred[1] != null) {
                DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Server credential decrypted successfully");
            }
        } else {
            DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Not able to get password for encryption algorithm");
        }
        return ssCred;
    }

    /**
     * Hashes the string with SHA-256 into a 32-byte AES key; returns null only when SHA-256 is
     * unavailable.
     */
    private static SecretKey deriveKey(String keyString) {
        try {
            // Convert the key string to bytes
            byte[] keyBytes = keyString.getBytes(StandardCharsets.UTF_8);

            // Create a SHA-256 MessageDigest and hash the key bytes
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashedKeyBytes = digest.digest(keyBytes);

            // Create a SecretKeySpec using the hashed key bytes
            return new SecretKeySpec(hashedKeyBytes, "AES");
        } catch (NoSuchAlgorithmException ex) {
            DelineaLoggerFactory.getLogger().LogInfo("Something went wrong with SHA algorithm");
        }
        return null;
    }

    /**
     * Expects Base64 text of a 12-byte IV followed by ciphertext that ends in a 16-byte GCM tag.
     * Returns the UTF-8 plaintext, or null on any failure, such as bad Base64, a wrong or
     * wrong-length key, or a tag mismatch.
     */
    public static String decrypt(SecretKey secretKey, String cipherText) {
        String output = null;
        try {
            byte[] cipherMessage = Base64.getDecoder().decode(cipherText);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the tag length in bits; the IV is the first 12 bytes of the same array.
            AlgorithmParameterSpec gcmIv = new GCMParameterSpec(
                128,
                cipherMessage,
                0,
                GCM_IV_LENGTH);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmIv);

            // Decrypts everything after the IV; a 40-byte message gives 28 bytes here, and after
            // the last 16 bytes are checked as the tag, 12 bytes of plaintext remain.
            byte[] plainText = cipher.doFinal(cipherMessage, GCM_IV_LENGTH, cipherMessage.length - GCM_IV_LENGTH);

            output = new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            DelineaLoggerFactory.getLogger().LogError("DelineaDriverHelper: Error while decrypting the server credentials: " + ex.toString());
        }
        return output;
    }

    /**
     * Returns the SHA-256 of the lowercased server address joined to the hardware description, or
     * null when the description is empty or any step throws, including a null SSurl.
     */
    public static byte[] getPasswordForAES(String SSurl) {

        byte[] password = null;
        String passwordInput = null;

        try {
            String hardwarePassword = getHardwareDetails();
            if (!hardwarePassword.isEmpty() && hardwarePassword != null) {
                // For example, address AB and description Cd give the hash input abCd; only the
                // address is lowercased.
                passwordInput = SSurl.toLowerCase() + hardwarePassword;

                // Key derived from the server address and the hardware details
                password = getSHA(passwordInput);

            } else {
                password = null;
            }
        } catch (Exception ex) {
            password = null;
            DelineaLoggerFactory.getLogger().LogError("DelineaDriverHelper: Not able to get password for encryption algorithm");
        }
        return password;

    }

    /**
     * Declares NoSuchAlgorithmException but catches it itself and returns null instead.
     */
    public static byte[] getSHA(String input) throws NoSuchAlgorithmException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException ex) {
            DelineaLoggerFactory.getLogger().LogError("DelineaDriverHelper: Something went wrong with SHA algorithm");
        }
        return null;

    }

    /**
     * Uses OSHI to join CPU name, vendor and family, baseboard maker and version, each disk's
     * model and name in the order OSHI lists them, and firmware version, description and maker,
     * with no separators. A null value becomes the text null. The values and their order feed the
     * AES key in getPasswordForAES, so reordering them, or a change in the reported disks, changes
     * the key.
     */
    public static String getHardwareDetails() {
        SystemInfo systemInfo = new SystemInfo();

        HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();
        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();

        CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();
        CentralProcessor.ProcessorIdentifier processorIdentifier = centralProcessor.getProcessorIdentifier();

        String CPUFamily = processorIdentifier.getFamily();
        String CPUname = processorIdentifier.getName();
        String CPUVender = processorIdentifier.getVendor();
        String CPUDetails = CPUname + CPUVender + CPUFamily;

        Baseboard baseboard = computerSystem.getBaseboard();
        String BoardVender = baseboard.getManufacturer();
        String BoardVersion = baseboard.getVersion();
        String MotherBoardDetails = BoardVender + BoardVersion;

        List < HWDiskStore > hwDiskStores = hardwareAbstractionLayer.getDiskStores();
        String HDDetails = "";
        for (HWDiskStore s: hwDiskStores) {
            String HDModel = s.getModel();
            String HDName = s.getName();

            HDDetails += HDModel + HDName;
        }
        Firmware firmware = computerSystem.getFirmware();
        String BIOSVersion = firmware.getVersion();
        String BIOSDescription = firmware.getDescription();
        String BIOSManufacture = firmware.getManufacturer();
        String BIOSDetails = BIOSVersion + BIOSDescription + BIOSManufacture;

        return CPUDetails + MotherBoardDetails + HDDetails + BIOSDetails;
    }

    /**
     * Authenticates with slots 0 and 1 only when no valid cached token exists, then asks the
     * server for the secret with the given id. Returns null when any step throws, including failed
     * authentication or an ssCreds array shorter than two. It also returns null when baseUrl is
     * null, the login is a platform login and the token is null.
     */
    public static Secret getDBCredentialFromSSCred(String[] ssCreds, String secretID, String autoComment) {

        String username = null;
        String password = null;
        Secret secret = null;
        TokenCache currentTokenCache = null;
        String vaultURL = null;
        boolean isPlatform = false;

        // Try-with-resources closes the HTTP client when the method leaves, whether by return or
        // by exception.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setCookieSpec("standard").build())
                .build()) {
            // Get valid token (checks cache first, creates new if needed)
            username = ssCreds[0];
            password = ssCreds[1];
            DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Attempting connection to server");

            // Check if cached token is valid
            currentTokenCache = tokenCacheRef.get();
            // Fast path without locking: a token more than 10 seconds from expiry is reused.
            if (currentTokenCache == null || !currentTokenCache.isValid()) {
                synchronized (tokenLock) {
                    // Double-check after acquiring lock
                    currentTokenCache = tokenCacheRef.get();
                    // Re-checked under the lock, so when several threads find the cache stale,
                    // only the first authenticates and the rest reuse its token.
                    if (currentTokenCache == null || !currentTokenCache.isValid()) {
                        DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Authenticating to get new token");

                        AuthenticationService authenticationService = new AuthenticationService(httpClient);
                        AuthenticationModel authenticationModel = authenticationService.authenticateAsync(
                            new AuthenticationModel(username, password, address));

                        // Cache the new token
                        currentTokenCache = new TokenCache(
                            authenticationModel.getToken(),
                            authenticationModel.getTokenExpiration(),
                            authenticationModel.isPlatformLogin(),
                            authenticationModel.getVaultURL()
                        );
                        // Stored even if the new token is null or already expired; isValid then
                        // fails on the next call, which authenticates again.
                        tokenCacheRef.set(currentTokenCache);
                        isPlatformLogin = currentTokenCache.isPlatformLogin();
                        DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: New token obtained and cached");
                    }
                }
            }

            // Use cached token for fetching secrets
            currentTokenCache = tokenCacheRef.get();
            // The cache is re-read just above because invalidateToken on another thread can clear
            // it after the refresh; in that case this returns null.
            if (currentTokenCache == null) {
                DelineaLoggerFactory.getLogger().LogError("DelineaDriverHelper: Token cache is null after authentication attempt");
                return null;
            }

            vaultURL = currentTokenCache.getVaultURL();
            isPlatform = currentTokenCache.isPlatformLogin();
            DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Using valid token for secret retrieval");

            // Receives the raw username and password rather than the cached token; only vaultURL
            // and the login kind come from the cache.
            SecretServer secretServer = new SecretServer(address, username, password, DelineaLoggerFactory.getLogger(), baseUrl, vaultURL, autoComment);

            // A configured baseUrl always wins; otherwise a non-platform login, and a platform
            // login that has a token, both call getSecret.
            if (baseUrl != null) {
                DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Fetching credentials from cache");
                secret = secretServer.getSecretFromCache(secretID);
            } else if (!isPlatform) {
                DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Fetching credentials from Secret Server");
                secret = secretServer.getSecret(secretID);
            } else if (isPlatform && currentTokenCache.getToken() != null) {
                DelineaLoggerFactory.getLogger().LogDebug("DelineaDriverHelper: Fetching credentials from Platform");
                secret = secretServer.getSecret(secretID);
            }
        } catch (Exception ex) {
            DelineaLoggerFactory.getLogger().LogError("Error occurred while fetching DB credentials: " + ex.getMessage());
            return null;
        }
        return secret;
    }

    /**
     * Returns the token only if it is more than 10 seconds from expiry, otherwise null.
     */
    public static String getCachedPlatformToken() {
        synchronized (tokenLock) {
            TokenCache cache = tokenCacheRef.get();
            if (cache != null && cache.isValid()) {
                return cache.getToken();
            }
            return null;
        }
    }

    /**
     * May return an expired cache; callers must check isValid themselves.
     */
    public static TokenCache getTokenCache() {
        synchronized (tokenLock) {
            return tokenCacheRef.get();
        }
    }

    public static Object getTokenLock() {
        return tokenLock;
    }

    /**
     * Clearing the cache makes the next getDBCredentialFromSSCred call authenticate again.
     */
    public static void invalidateToken() {
        synchronized (tokenLock) {
            tokenCacheRef.set(null);
            DelineaLoggerFactory.getLogger().LogInfo("DelineaDriverHelper: Token cache invalidated");
        }
    }
}
