package org.jalrenor.metadata.model;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.jalrenor.metadata.api.RepoMetadataWriterContext;
import org.jalrenor.metadata.api.WrittenMetadata;

/**
 * The context of one YUM repodata write: where temp files go (the system's temp folder when none is given),
 * the files written so far (repomd.xml lists them all), the ASCII-armored signing keys and passphrase (repomd.xml
 * is signed when the private key and passphrase are set), and whether filelists.xml is written (yes here).
 * It has no executor of its own: without one the writer reads the packages on the calling thread.
 */
public class RpmRepoMetadataWriterContext implements RepoMetadataWriterContext {

    private final String tempFileStoragePath;
    private final String signingPublicKey;
    private final String signingPrivateKey;
    private String signingPassword;
    private final List<WrittenMetadata> writtenDataLog = Collections.synchronizedList(new ArrayList<>());

    public RpmRepoMetadataWriterContext() {
        this(null, null, null);
    }

    public RpmRepoMetadataWriterContext(Path tempFileStoragePath, String signingPublicKey, String signingPrivateKey) {
        this.tempFileStoragePath = tempFileStoragePath == null ? null : tempFileStoragePath.toString();
        this.signingPublicKey = signingPublicKey;
        this.signingPrivateKey = signingPrivateKey;
    }

    @Override
    public Path getTempFileStoragePath() {
        return tempFileStoragePath == null ? Paths.get(System.getProperty("java.io.tmpdir")) :
                Paths.get(tempFileStoragePath);
    }

    @Override
    public Collection<WrittenMetadata> getWrittenDataLog() {
        synchronized (writtenDataLog) {
            return new ArrayList<>(writtenDataLog);
        }
    }

    @Override
    public Collection<WrittenMetadata> getWrittenMetadata(String repositoryPath) {
        return getWrittenDataLog().stream()
                .filter(written -> written.getPath() != null && written.getPath().startsWith(repositoryPath))
                .collect(Collectors.toList());
    }

    @Override
    public void addWrittenDataLog(WrittenMetadata writtenMetadata) {
        writtenDataLog.add(writtenMetadata);
    }

    @Override
    public String getSigningPassword() {
        return signingPassword;
    }

    public void setSigningPassword(String signingPassword) {
        this.signingPassword = signingPassword;
    }

    @Override
    public String getSigningPrivateKey() {
        return signingPrivateKey;
    }

    @Override
    public String getSigningPublicKey() {
        return signingPublicKey;
    }

    @Override
    public ExecutorService getExecutorService() {
        return null;
    }

    @Override
    public boolean isCalculateFileList() {
        return true;
    }
}
