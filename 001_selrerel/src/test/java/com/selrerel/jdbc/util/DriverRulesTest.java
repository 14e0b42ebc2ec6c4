/*
 * Unit checks of three helpers the driver depends on, run without the server. They cover
 * TokenCache's validity window, how DelineaDriverHelper.decrypt handles good and bad input, and
 * which messages DelineaLogger passes to java.util.logging at each level. The logging test
 * attaches a handler to the named logger and removes it in finally, so other tests see no extra
 * handler.
 */
package com.selrerel.jdbc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/** The rules that the driver's jobs rest on: token expiry, decryption and log filtering. */
class DriverRulesTest {

    @Test
    void tokenIsValidUntilTenSecondsBeforeItsExpiry() {
        ZonedDateTime now = ZonedDateTime.now();
        // A token counts as valid only with both token and expiry set and the expiry more than ten
        // seconds away. So 60 seconds passes, while 5 seconds ahead and 1 second past fail.
        assertTrue(new TokenCache("t", now.plusSeconds(60), false, null).isValid());
        assertFalse(new TokenCache("t", now.plusSeconds(5), false, null).isValid());
        assertFalse(new TokenCache("t", now.minusSeconds(1), false, null).isValid());
        assertFalse(new TokenCache(null, now.plusSeconds(60), false, null).isValid());
        assertFalse(new TokenCache("t", null, false, null).isValid());
    }

    @Test
    void decryptReturnsNullForWrongKeyTamperedTextOrBadBase64() throws Exception {
        // A fixed key and IV keep the ciphertext reproducible; the message is laid out as the
        // driver reads it.
        SecretKey key = new SecretKeySpec(new byte[32], "AES");
        byte[] iv = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal("user:#delinea-seprator:#pass".getBytes());
        byte[] message = new byte[12 + sealed.length];
        // The first 12 bytes of message hold the IV exactly as used to encrypt, with the
        // ciphertext copied after them.
        System.arraycopy(sealed, 0, message, 12, sealed.length);
        String text = Base64.getEncoder().encodeToString(message);

        assertEquals("user:#delinea-seprator:#pass", DelineaDriverHelper.decrypt(key, text));
        byte[] otherKey = new byte[32];
        otherKey[0] = 1;
        assertNull(DelineaDriverHelper.decrypt(new SecretKeySpec(otherKey, "AES"), text));
        // Offset 20 lies past the 12 IV bytes, so one flipped bit fails GCM's tag check, and
        // decrypt returns null rather than throwing.
        message[20] ^= 1;
        assertNull(DelineaDriverHelper.decrypt(key, Base64.getEncoder().encodeToString(message)));
        assertNull(DelineaDriverHelper.decrypt(key, "not base64!"));
    }

    @Test
    void eachLevelEmitsItsOwnSetOfMessages() {
        List<String> published = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                published.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Messages are caught on the java.util.logging logger named DelineaLogger, which
        // DelineaLogger writes through.
        Logger.getLogger("DelineaLogger").addHandler(handler);
        try {
            // Levels 0 through 4 each log one message of every kind, tagged with the level number
            // so the survivors can be told apart.
            for (int level = 0; level <= 4; level++) {
                DelineaLogger logger = new DelineaLogger(DelineaLogger.Level.fromInteger(level), true);
                logger.LogInfo(level + "i");
                logger.LogWarning(level + "w");
                logger.LogError(level + "e");
                logger.LogDebug(level + "d");
            }
            // A disabled logger publishes nothing, even an error at DEBUG level.
            new DelineaLogger(DelineaLogger.Level.DEBUG, false).LogError("off");
        } finally {
            Logger.getLogger("DelineaLogger").removeHandler(handler);
        }
        // Read from the list: level 0 passes info and error, 1 only warning, 2 only error, 3 all
        // four, and 4 info and error. "off" is absent.
        assertEquals(List.of("0i", "0e", "1w", "2e", "3i", "3w", "3e", "3d", "4i", "4e"), published);
    }
}
