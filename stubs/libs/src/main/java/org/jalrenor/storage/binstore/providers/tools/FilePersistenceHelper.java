// Stand-in for the maker's binary-store library: where a binary lies in a folder kept by SHA-1 (two-character subfolders), and how it gets there.
package org.jalrenor.storage.binstore.providers.tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.providers.base.FileProviderStrategy;

public class FilePersistenceHelper {

    private FilePersistenceHelper() {
    }

    /**
     * "ab/ab12..." for SHA-1 "ab12...".
     */
    public static String getRelativePath(String sha1) {
        return getRelativePath(sha1, 2);
    }

    /**
     * The SHA-1 under a folder named by its first prefixLength characters (no folder for 0).
     */
    public static String getRelativePath(String sha1, int prefixLength) {
        if (prefixLength <= 0) {
            return sha1;
        }
        return sha1.substring(0, prefixLength) + "/" + sha1;
    }

    /**
     * A new empty file in the folder (made if missing), for content whose checksum is not known yet.
     */
    public static File createTempBinFile(File dir) {
        try {
            Files.createDirectories(dir.toPath());
            File file = new File(dir, "dbRecord" + UUID.randomUUID() + ".bin");
            Files.createFile(file.toPath());
            return file;
        } catch (IOException e) {
            throw new RuntimeException("Could not create a temp file in " + dir.getAbsolutePath(), e);
        }
    }

    /**
     * A name for a new file in the folder (made if missing) that no file has: prefix, a random part, suffix (".tmp"
     * for none); the file itself is not made.
     */
    public static File createTempFile(File dir, String prefix, String suffix) {
        try {
            Files.createDirectories(dir.toPath());
        } catch (IOException e) {
            throw new RuntimeException("Could not create the folder " + dir.getAbsolutePath(), e);
        }
        File file;
        do {
            file = new File(dir, prefix + Long.toUnsignedString(new java.security.SecureRandom().nextLong())
                    + (suffix == null ? ".tmp" : suffix));
        } while (file.exists());
        return file;
    }

    /**
     * Writes the stream into the file and answers its checksums and length; a length given by the client
     * (X-Actual-Length) that differs from what came is a StreamLengthMissMatchException.
     */
    public static BinaryElement saveStreamToTempFile(BinaryStream binaryStream, File tempFile) throws IOException {
        try (InputStream in = binaryStream.getStream(); OutputStream out = Files.newOutputStream(tempFile.toPath())) {
            in.transferTo(out);
        }
        BinaryElement element = binaryStream.getBinaryElement();
        String expectedLength = binaryStream.getHeaders() == null ? null :
                binaryStream.getHeaders().get(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName());
        if (StringUtils.isNotBlank(expectedLength) && Long.parseLong(expectedLength.trim()) != element.getLength()) {
            throw new StreamLengthMissMatchException("Expected " + expectedLength + " bytes but received " +
                    element.getLength() + " for " + element.getSha1());
        }
        return element;
    }

    /**
     * Moves the temp file to the binary's place in the strategy's folder; answers the file left over (the temp
     * file when the binary was there already), null when it was moved.
     */
    public static File persistFile(BinaryElement binary, File tempFile, FileProviderStrategy strategy)
            throws IOException {
        File target = new File(strategy.getBinariesDir(), getRelativePath(binary.getSha1()));
        if (target.exists()) {
            return tempFile;
        }
        Files.createDirectories(target.getParentFile().toPath());
        try {
            Files.move(tempFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            if (!target.exists()) {
                throw e;
            }
            return tempFile;
        }
        return null;
    }
}
