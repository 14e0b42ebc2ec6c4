/*
 * Supplies key material and AES-GCM routines for protecting server credentials. A key comes either
 * from a fresh random AES key written out as lowercase hex, or from the SHA-256 digest of the
 * lowercased server URL joined to a hardware description gathered through OSHI. encrypt puts a
 * random 12-byte IV in front of the GCM output. decrypt takes the Base64 of exactly that layout
 * and reads the IV back from the first 12 bytes. All methods are static and share no state, and
 * most of them print a failure and return null instead of throwing.
 */
package com.zalnolia;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.ComputerSystem;
import oshi.hardware.Firmware;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HardwareAbstractionLayer;

public class Crypt {
    /**
     * IV size for GCM in bytes; encrypt writes an IV of this length first and decrypt reads from
     * the same offset, so both depend on this one value.
     */
    private static final int GCM_IV_LENGTH = 12;

    /**
     * Returns null when no strong SecureRandom or AES key generator is available.
     */
    public static String getPasswordBasedOnRandomKey() {
        String secretKey = null;
        try {
            SecureRandom secureRandom = SecureRandom.getInstanceStrong();
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(secureRandom);
            byte[] randomKeyBytes = keyGenerator.generateKey().getEncoded();

            StringBuilder keyBuilder = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a 16-byte key gives a 32-character
            // string; the caller uses this text, not the raw key bytes, as key material.
            for (byte b : randomKeyBytes) {
                keyBuilder.append(String.format("%02x", b));
            }
            secretKey = keyBuilder.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return secretKey;
    }

    public static byte[] encrypt(String plainText, SecretKey secretKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A new random IV is needed for every call, because reusing an IV under the same GCM
            // key breaks both secrecy and authentication.
            SecureRandom rng = new SecureRandom();
            byte[] iv = new byte[GCM_IV_LENGTH];
            rng.nextBytes(iv);
            // A 128-bit tag is appended to the ciphertext, so the output is 12 + plaintext bytes +
            // 16 long; a 10-byte UTF-8 input gives 38 bytes.
            GCMParameterSpec  parameterSpec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, parameterSpec);
            byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            ByteBuffer byteBuffer = ByteBuffer.allocate(iv.length + cipherText.length);
            byteBuffer.put(iv);
            byteBuffer.put(cipherText);
            return byteBuffer.array();
        } catch (Exception e) {
            System.out.println("Error while encrypting secret server Credentials");
        }
        return null;
    }

    /**
     * Pieces are joined with no separators in a fixed order: CPU name, vendor and family, then
     * board maker and version, then each disk's model and name in the order OSHI lists them, then
     * BIOS version, description and maker. This string feeds getPasswordBasedOnHardwareKey, so a
     * change here, or a hardware change such as an added disk, gives a different digest and key.
     */
    public static String getHardwareDetails() {
        // Create a SystemInfo object
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardwareAbstractionLayer = systemInfo.getHardware();

        // Get the computer system
        ComputerSystem computerSystem = hardwareAbstractionLayer.getComputerSystem();

        CentralProcessor centralProcessor = hardwareAbstractionLayer.getProcessor();

        CentralProcessor.ProcessorIdentifier processorIdentifier = centralProcessor.getProcessorIdentifier();

        String cpuFamily = processorIdentifier.getFamily();
        String cpuName = processorIdentifier.getName();
        String cpuVendor = processorIdentifier.getVendor();

        String cpuDetails = cpuName + cpuVendor + cpuFamily;
        Baseboard baseboard = computerSystem.getBaseboard();

        String boardVendor = baseboard.getManufacturer();
        String boardVersion = baseboard.getVersion();

        String motherBoardDetails = boardVendor + boardVersion;

        List<HWDiskStore> hwDiskStores = hardwareAbstractionLayer.getDiskStores();

        String diskDetails = "";
        for (HWDiskStore store : hwDiskStores) {
            String diskModel = store.getModel();
            String diskName = store.getName();

            diskDetails += diskModel + diskName;
        }

        Firmware firmware = computerSystem.getFirmware();

        String biosVersion = firmware.getVersion();
        String biosDescription = firmware.getDescription();
        String biosManufacture = firmware.getManufacturer();
        String biosDetails = biosVersion + biosDescription + biosManufacture;

        return cpuDetails + motherBoardDetails + diskDetails + biosDetails;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the UTF-8 input, which can serve directly as an
     * AES-256 key; if SHA-256 is unavailable it returns null, so the declared exception never
     * reaches the caller.
     */
    public static byte[] getSHA(String input) throws NoSuchAlgorithmException {
        try {
            // Static getInstance method is called with hashing SHA
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // digest() method called to calculate message digest of an input and return array of byte
            return md.digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Something went wrong with SHA algorithm");
            return null;
        }
    }

    public static byte[] getPasswordBasedOnHardwareKey(String serverUrl) {
        byte[] password = null;
        String input = null;
        try {
            String hardwarePassword = getHardwareDetails();
            if(hardwarePassword.isEmpty() || hardwarePassword == null){
                password = null;
            }else {
                input = serverUrl.toLowerCase() + hardwarePassword;
                password = getSHA(input);
            }
        } catch (Exception e) {
            password = null;
            System.out.println("Not able to get password for encryption algorithm");
        }
        return password;
    }

    /**
     * Expects Base64 text of the IV followed by ciphertext and tag, as built by encrypt. A wrong
     * key, altered bytes or input shorter than the IV makes this fail; the error is printed and
     * null is returned.
     */
    public static String decrypt(SecretKey secretKey, String cipherText) {
        String output = null;
        try {
            byte[] cipherMessage = Base64.getDecoder().decode(cipherText);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            AlgorithmParameterSpec gcmIv = new GCMParameterSpec(128, cipherMessage, 0, GCM_IV_LENGTH);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmIv);

            // Decrypts only the bytes after the IV; doFinal also checks the tag, so tampered data
            // yields no plaintext.
            byte[] plainText = cipher.doFinal(cipherMessage, GCM_IV_LENGTH, cipherMessage.length - GCM_IV_LENGTH);

            output = new String(plainText, StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("Error while decrypting the server credentials: " + e.toString());
        }
        return output;
    }
}
