package com.zalnolia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StandInServer;

/** A person runs the packaged utility in a terminal, then the driver reads what it wrote. */
class SetupUtilityIT {
    /**
     * This path is outside the temporary folder, so the test that touches it saves the old
     * contents first and restores them when it ends.
     */
    static final Path KEY_FILE = Paths.get("/etc/.Delinea/Delinea.txt");
    /**
     * The utility and the example run on the same Java that runs the tests.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static String url;

    @TempDir
    Path dir;
    /**
     * The utility is told to install into this folder, and the driver is then loaded from here.
     */
    Path lib;
    /** Put before the utility's command, such as a command that runs it as another user. */
    String runAs = "";

    @BeforeAll
    static void standIn() throws Exception {
        url = "http://127.0.0.1:" + StandInServer.start(SetupRulesTest.load(Paths.get("../stubs/standin.properties")), 0).getAddress().getPort();
    }

    @BeforeEach
    void folderWithTheDriverJar() throws Exception {
        // The jar path comes from the driver.jar system property. It is copied under the name the
        // utility looks for next to itself.
        Files.copy(Paths.get(System.getProperty("driver.jar")), dir.resolve("Delinea-Jdbc-Proxy.jar"));
        lib = Files.createDirectory(dir.resolve("lib"));
    }

    /** Runs the command in the work folder under a terminal, typing each answer once its prompt shows. */
    String terminal(String command, String... promptsAndAnswers) throws Exception {
        // The script command runs the command under a pseudo-terminal, so prompts and hidden
        // password input behave as they would at a console. Standard error is merged into the same
        // screen text.
        Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").directory(dir.toFile()).redirectErrorStream(true).start();
        // A StringBuffer is used because the reader thread appends to it while this thread
        // searches it.
        StringBuffer screen = new StringBuffer();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 once the process closes its output, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0;) {
                    screen.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                screen.append(e);
            }
        });
        reader.start();
        OutputStream keyboard = process.getOutputStream();
        // seen is the index just past the last prompt that was answered. A prompt asked twice,
        // such as Base URL, must therefore appear twice. For example, if Base URL is found at
        // index 100, seen becomes 108, and the second answer waits for an occurrence at index 108
        // or later.
        int seen = 0;
        for (int i = 0; i < promptsAndAnswers.length; i += 2) {
            long deadline = System.currentTimeMillis() + 60_000;
            while (screen.indexOf(promptsAndAnswers[i], seen) < 0) {
                // The test fails if the prompt has not appeared within 60 seconds, or as soon as
                // the process has exited without showing it.
                if (System.currentTimeMillis() > deadline || !process.isAlive()) fail("No prompt " + promptsAndAnswers[i] + " in:\n" + screen);
                Thread.sleep(50);
            }
            seen = screen.indexOf(promptsAndAnswers[i], seen) + promptsAndAnswers[i].length();
            keyboard.write((promptsAndAnswers[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
            keyboard.flush();
        }
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), screen::toString);
        // Joining the reader makes sure every byte the process printed is in the returned text.
        reader.join();
        return screen.toString();
    }

    String setup(String args, String user, String password, String... more) throws Exception {
        // The first four prompts are the same on every run. Any further prompt and answer pairs
        // are added after them.
        String[] answers = {"Platform URL", url, "Platform Username", user, "Password Is Invisible", password, "Lib Folder Path", lib.toString()};
        String[] all = new String[answers.length + more.length];
        System.arraycopy(answers, 0, all, 0, answers.length);
        System.arraycopy(more, 0, all, answers.length, more.length);
        // runAs is empty unless a test sets it, for example to run the utility as another user.
        return terminal(runAs + JAVA + " -jar " + System.getProperty("setup.jar") + " " + args, all);
    }

    /** The library's example, with the driver jar from the lib folder: the database user it prints. */
    String driverConnects(String secretId) throws Exception {
        // The H2 jar is located on the test class path, so the example can open an in-memory
        // database through the driver.
        String h2 = Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        String example = Paths.get("../001_selrerel/example/CurrentUser.java").toAbsolutePath().toString();
        // The example source file is run directly with the java launcher. The JDBC URL names the
        // secret id, followed by the H2 URL that the driver is expected to open.
        return terminal(JAVA + " -cp " + lib.resolve("Delinea-Jdbc-Proxy.jar") + ":" + h2 + " " + example + " jdbc:delinea:" + secretId + ":h2:mem:x");
    }

    @Test
    void writesTheHardwareKeyedFileThatTheDriverReads() throws Exception {
        // With no argument, the utility writes encryptionMode 0. Answering y to the cache question
        // leads to the Base URL prompt.
        assertTrue(setup("", "dbadmin", "ss-pass", "(y/n)", "y", "Base URL", url).contains("Setup is done, run JDBC Driver Proxy"));
        assertEquals("0", SetupRulesTest.load(lib.resolve("DelineaDriver.properties")).getProperty("encryptionMode"));
        assertEquals(url, SetupRulesTest.load(lib.resolve("DelineaDriver.properties")).getProperty("baseURL"));
        assertTrue(driverConnects("5").contains("Current database user: APP"));

        // An empty Base URL asked for twice leads to running without the cache, and no baseURL key
        // is written. The platform client then reads secret 6.
        String screen = setup("", "svc-client", "platform-pass", "(y/n)", "y", "Base URL", "", "Base URL", "");
        assertTrue(screen.contains("Proxy Driver will not use the delinea cache"), screen);
        assertFalse(SetupRulesTest.load(lib.resolve("DelineaDriver.properties")).containsKey("baseURL"));
        assertTrue(driverConnects("6").contains("Current database user: REPORT"));
    }

    @Test
    void refusedAccountWritesNothing() throws Exception {
        String screen = terminal(JAVA + " -jar " + System.getProperty("setup.jar"),
                "Platform URL", url, "Platform Username", "dbadmin", "Password Is Invisible", "wrong");
        assertTrue(screen.contains("Server credential or url is not valid"), screen);
        assertFalse(Files.exists(dir.resolve("DelineaDriver.properties")));
        assertEquals(0, lib.toFile().list().length);
    }

    @Test
    void keyFileIsWrittenThenKeptOrRotated() throws Exception {
        // The existing key file is kept as bytes, or as null if there is none. The finally block
        // uses this to restore or remove the file.
        byte[] kept = Files.exists(KEY_FILE) ? Files.readAllBytes(KEY_FILE) : null;
        try {
            Files.deleteIfExists(KEY_FILE);
            // Removing the folder as well checks that the utility creates it with the expected
            // permissions.
            Files.deleteIfExists(KEY_FILE.getParent());
            // Argument 1 gives encryptionMode 1. Answering n skips the Base URL prompt.
            setup("1", "dbadmin", "ss-pass", "(y/n)", "n");
            assertEquals("1", SetupRulesTest.load(lib.resolve("DelineaDriver.properties")).getProperty("encryptionMode"));
            assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(KEY_FILE.getParent())));
            byte[] key = Files.readAllBytes(KEY_FILE);
            assertTrue(driverConnects("5").contains("Current database user: APP"));

            // Once a key file exists, a later run asks whether to rotate it. Answering no must
            // leave its bytes unchanged.
            setup("1", "dbadmin", "ss-pass", "(y/n)", "n", "rotate the key?", "no");
            assertArrayEquals(key, Files.readAllBytes(KEY_FILE));
            assertTrue(driverConnects("5").contains("Current database user: APP"));

            setup("1", "dbadmin", "ss-pass", "(y/n)", "n", "rotate the key?", "yes");
            // ISO-8859-1 maps each byte to one character, so comparing the two strings compares
            // the bytes. Comparing the arrays themselves would only compare references.
            assertNotEquals(new String(key, StandardCharsets.ISO_8859_1), new String(Files.readAllBytes(KEY_FILE), StandardCharsets.ISO_8859_1));
            assertTrue(driverConnects("5").contains("Current database user: APP"));
        } finally {
            if (kept != null) {
                Files.write(KEY_FILE, kept);
            } else {
                Files.deleteIfExists(KEY_FILE);
            }
        }
    }

    @Test
    void withoutTheRightToStoreTheKeyFailsAndCopiesNothing() throws Exception {
        // Both folders are opened to every user, so the work folders themselves don't stop the
        // other user.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        Files.setPosixFilePermissions(lib, PosixFilePermissions.fromString("rwxrwxrwx"));
        // setpriv starts the utility under a different user and group id, with no supplementary
        // groups.
        runAs = "setpriv --reuid=65534 --regid=65534 --clear-groups ";
        String screen = setup("1", "dbadmin", "ss-pass", "(y/n)", "n");
        assertTrue(screen.contains("DelineaJDBC Proxy configuration failed"), screen);
        // After the failure, nothing has been copied into the lib folder.
        assertEquals(0, lib.toFile().list().length);
    }

    @Test
    void testModeStopsWhenTheAccountIsRefused() throws Exception {
        // In TESTMODE, the URL, user, password and lib folder are given as arguments, so no prompt
        // is answered.
        String command = JAVA + " -jar " + System.getProperty("setup.jar") + " TESTMODE " + url + " dbadmin ";
        // With a refused password, the utility stops before it asks for the encryption choice.
        assertFalse(terminal(command + "wrong " + lib).contains("Please provide"));
        assertTrue(terminal(command + "ss-pass " + lib).contains("Please provide \"1\""));
    }
}
