/*
 * Declares the shared settings and state a metadata writer uses: a temporary file location, a log
 * of written metadata that can also be queried by repository path, signing key material, an
 * executor and a file-list flag.
 */
package org.jalrenor.metadata.api;

import java.io.Serializable;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * Because this extends Serializable, an implementation's non-transient fields must themselves be
 * serializable.
 */
public interface RepoMetadataWriterContext extends Serializable {

    Path getTempFileStoragePath();

    Collection<WrittenMetadata> getWrittenDataLog();

    Collection<WrittenMetadata> getWrittenMetadata(String repositoryPath);

    void addWrittenDataLog(WrittenMetadata writtenMetadata);

    String getSigningPassword();

    String getSigningPrivateKey();

    String getSigningPublicKey();

    ExecutorService getExecutorService();

    boolean isCalculateFileList();
}
