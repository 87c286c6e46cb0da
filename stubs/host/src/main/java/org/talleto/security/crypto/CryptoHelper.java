// Stand-in for the server core: keeps the security folder (keys) readable by the server's user only; decrypts settings.
package org.talleto.security.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public abstract class CryptoHelper {

    /**
     * Fails when others than the owner may read or write the folder.
     */
    public static void checkPermissionsOnSecurityFolder(File securityFolder) throws IOException {
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(securityFolder.toPath());
        if (!PosixFilePermissions.fromString("rwx------").containsAll(permissions)) {
            throw new IOException("Security folder '" + securityFolder + "' must be accessible by its owner only, but is "
                    + PosixFilePermissions.toString(permissions));
        }
    }

    public static void setPermissionsOnSecurityFolder(File securityFolder) throws IOException {
        Files.setPosixFilePermissions(securityFolder.toPath(), PosixFilePermissions.fromString("rwx------"));
    }

    /**
     * The text decrypted when it is encrypted (the stand-in keeps no encrypted values: the text as it is).
     */
    public static String decryptIfNeeded(String text) {
        return text;
    }

    /**
     * The text as it is stored (the stand-in, with no master key, keeps it as it is).
     */
    public static String encryptIfNeeded(String text) {
        return text;
    }
}
