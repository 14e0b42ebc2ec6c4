package com.zalnolia;

import java.io.Console;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.EnumSet;
import java.util.List;

/**
 * Keeps the encrypted random key in a fixed per-OS location and decides whether an existing key is
 * kept or replaced.
 */
public class FileHandling {
    static String rotateKey;
    static Path folderPath;
    static Path filePath;
    static byte[] content;

    private FileHandling() {
    }

    /**
     * Windows uses a folder under ProgramData and every other system, as the driver does, one
     * under /etc. Returns the stored bytes only when an existing key is kept, otherwise null.
     * Throws UncheckedIOException when the new key cannot be stored.
     */
    public static byte[] writeRandomKeyInFile(byte[] encrypted, Console console) {
        String folderName = ".Delinea";
        String fileName = "Delinea.txt";
        if (System.getProperty("os.name").startsWith("Windows")) {
            String programDataPath = System.getenv("ProgramData");

            folderPath = Paths.get(programDataPath, folderName);
            filePath = Paths.get(folderPath.toString(), fileName);
            try {
                // Hiding the folder and setting its ACL happen only when the folder is created
                // here. An existing folder keeps its attributes.
                if (!Files.exists(folderPath)) {
                    // Create directories for the provided path if they don't exist
                    Files.createDirectories(folderPath);
                    // Set the FILE_ATTRIBUTE_HIDDEN attribute using DosFileAttributeView
                    DosFileAttributeView dosView = Files.getFileAttributeView(folderPath, DosFileAttributeView.class);
                    if (dosView != null) {
                        dosView.setHidden(true);
                    }
                    setPermission(folderPath);
                }
                content = checkFileIsExistsAndReadOrWriteKey(encrypted, console);
            } catch (IOException e) {
                System.err.println("Failed to create hidden folder or set permissions: " + e.getMessage());
                throw new UncheckedIOException(e);
            }
        } else {
            // Folder path in Linux and every other system but Windows
            try {
                String etcFolderPath = "/etc";
                // Creating or writing under /etc normally needs root rights.
                folderPath = Paths.get(etcFolderPath, folderName);
                filePath = folderPath.resolve(fileName);
                // As on Windows, a folder created here is closed to other users; an existing one
                // keeps its permissions. Its group may read the key, so an application server of
                // that group can.
                if (!Files.exists(folderPath)) {
                    Files.createDirectories(folderPath, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-x---")));
                }
                content = checkFileIsExistsAndReadOrWriteKey(encrypted, console);

            } catch (IOException e) {
                System.err.println("Failed to create hidden folder or set permissions on Linux: " + e.getMessage());
                throw new UncheckedIOException(e);
            }
        }
        return content;
    }

    /**
     * Any answer other than y or yes, or none, keeps the existing file, and its bytes are
     * returned. After a new key is written, on first run or rotation, it returns null so the
     * caller uses the freshly generated key.
     */
    private static byte[] checkFileIsExistsAndReadOrWriteKey(byte[] encrypted, Console console) throws IOException {
        if (Files.exists(filePath)) {
            System.out.println("Warning: A Secret Key already exists for the encryption.");
            System.out.println("Do you want to rotate the key? If you enter \"Yes,\" you will need to run this setup utility again for each application deployed on this server.");
            rotateKey = console.readLine();
            if ("y".equalsIgnoreCase(rotateKey) || "yes".equalsIgnoreCase(rotateKey)) {
                Files.write(filePath, encrypted); // Overwrite the existing key
            } else {
                return content = Files.readAllBytes(filePath);
            }
        } else {
            Files.write(filePath, encrypted); // Create the file with the new key
        }
       return null;
    }

    /**
     * Replaces the folder's ACL with full control for the current user, then adds read-only
     * entries for "local service" and "system".
     */
    private static void setPermission(Path folderPath) throws IOException {
        // Set the access control list (ACL) on Windows
        AclFileAttributeView aclView = Files.getFileAttributeView(folderPath, AclFileAttributeView.class);
        if (aclView != null) {
            List<AclEntry> acl = aclView.getAcl();
            // Clearing removes existing and inherited entries so only the ones added here remain.
            // The first setAcl leaves the owner entry alone.
            acl.clear(); // Clear existing entries
            UserPrincipal currentUser = folderPath.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName(System.getProperty("user.name"));

            AclEntry allowFullControl = AclEntry.newBuilder()
                    .setPrincipal(currentUser)
                    .setType(AclEntryType.ALLOW)
                    .setPermissions(AclEntryPermission.values())
                    .build();
            acl.add(allowFullControl);
            aclView.setAcl(acl);

            // An unknown account name throws UserPrincipalNotFoundException, an IOException. The
            // caller reports it, and by then only the owner entry has been applied.
            UserPrincipal localServicePrincipal = folderPath.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName("local service");

            // Create an ACL entry for read access for the user
            AclEntry.Builder localServiceEntry = AclEntry.newBuilder();
            localServiceEntry.setPrincipal(localServicePrincipal);
            localServiceEntry.setType(AclEntryType.ALLOW);
            localServiceEntry.setPermissions(EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.READ_ACL, AclEntryPermission.READ_NAMED_ATTRS));
            acl.add(localServiceEntry.build());

            UserPrincipal systemPrincipal = folderPath.getFileSystem().getUserPrincipalLookupService()
                    .lookupPrincipalByName("system");

            // Create an ACL entry for read access for the user
            AclEntry.Builder systemEntry = AclEntry.newBuilder();
            systemEntry.setPrincipal(systemPrincipal);
            systemEntry.setType(AclEntryType.ALLOW);
            systemEntry.setPermissions(EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES,
                    AclEntryPermission.READ_ACL, AclEntryPermission.READ_NAMED_ATTRS));
            acl.add(systemEntry.build());

            aclView.setAcl(acl);
        } else {
            System.err.println("AclFileAttributeView not supported on this file system.");
        }
    }
}
