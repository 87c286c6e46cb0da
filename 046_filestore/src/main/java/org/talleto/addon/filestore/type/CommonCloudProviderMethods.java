/*
 * Checks a binary provider end to end at startup: it writes a file holding a random UUID, stores
 * it through the provider, reads it back by its SHA-1 and compares the content. Any failure is
 * raised as a RuntimeException naming the provider and container. The local temporary file and the
 * streams are cleaned up on both paths.
 */
package org.talleto.addon.filestore.type;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.talleto.common.ArtifactoryHome;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.provider.BinaryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonCloudProviderMethods {
    private static final Logger log = LoggerFactory.getLogger(CommonCloudProviderMethods.class);

    public static void test(BinaryProvider binaryProvider, String containerName) {
        FileOutputStream fileOutputStream = null;
        File uuidFile = null;
        InputStream stream = null;
        try {
            File dataDir = ArtifactoryHome.get().getDataDir();
            File dir = new File(dataDir, "testProvider-startup");
            // The test directory under the data directory is reused between runs and created only
            // when absent.
            if (!dir.exists()) {
                boolean mkdir = dir.mkdir();
                if (!mkdir) {
                    throw new RuntimeException("Failed to test connection with blob store. Reason: couldn't create directory : " + dataDir.getAbsolutePath());
                }
            }
            String outUUID = UUID.randomUUID().toString();
            uuidFile = new File(dir, outUUID);
            // The UUID serves as both file name and content, so separate runs use distinct files
            // and the read-back value can be matched against it.
            fileOutputStream = new FileOutputStream(uuidFile);

            fileOutputStream.write(outUUID.getBytes(StandardCharsets.UTF_8));
            fileOutputStream.flush();

            // The provider returns the stored element, whose SHA-1 is the only key used to fetch
            // it and later delete it.
            BinaryElement binary = binaryProvider.addStream(new PreProcessChecksumBinaryStream(uuidFile));
            stream = binaryProvider.getStream(new BinaryElementRequestImpl(binary.getSha1()));
            // A UUID string is 36 ASCII bytes. The whole stream is read before the comparison.
            byte[] buffer = IOUtils.toByteArray(stream);
            String inUUID = new String(buffer, StandardCharsets.UTF_8);
            if (!outUUID.equals(inUUID)) {
                throw new RuntimeException("Failed to test connection with " + binaryProvider.getClass().getSimpleName()
                        + " server. Reason found mismatch between remote file " + inUUID + " and local file: " + uuidFile.getAbsolutePath());
            }
            boolean delete = binaryProvider.delete(new BinaryElementRequestImpl(binary.getSha1()));
            // A failed remote delete is only logged; the round trip has already succeeded, so
            // startup is not stopped.
            if (!delete) {
                log.error("Failed to delete " + inUUID + " file from s3 during s3 startup test");
            }
        } catch (Exception e) {
            // Also catches the RuntimeExceptions thrown above, so the caller always gets this
            // wrapper with the specific reason as its cause.
            throw new RuntimeException("Failed to test connection with" + binaryProvider.getClass().getSimpleName() + ", container:" + containerName, e);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(stream);
            // uuidFile is null only when the failure came before it was created; otherwise the
            // local copy is removed whether or not the test passed.
            if (uuidFile != null) {
                boolean delete = uuidFile.delete();
                if (!delete) {
                    log.error("Failed to delete " + uuidFile.getAbsolutePath() + " file from file system during " + binaryProvider.getClass().getSimpleName() + " startup test");
                }
            }
        }
    }
}
