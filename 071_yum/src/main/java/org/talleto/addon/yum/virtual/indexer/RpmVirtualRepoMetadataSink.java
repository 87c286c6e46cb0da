/*
 * Saves repo metadata streams under the root directory given at construction, through the
 * repository service's internal save.
 */
package org.talleto.addon.yum.virtual.indexer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.yum.indexer.RpmRepoMetadataSink;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.common.RepositoryRuntimeException;
import org.talleto.spring.InternalContextHelper;

public class RpmVirtualRepoMetadataSink extends RpmRepoMetadataSink {

    public RpmVirtualRepoMetadataSink(RepoPath rootRepoDir) {
        super(rootRepoDir);
    }

    @Override
    public void write(String relativePath, InputStream metadata) {
        // The repository service is looked up from the application context on every write instead
        // of being held in a field.
        InternalRepositoryService repositoryService = InternalContextHelper.get().beanForType(InternalRepositoryService.class);
        try {
            repositoryService.saveFileInternal(new RepoPathImpl(rootRepoDir, relativePath), metadata);
        } catch (RepoRejectException | IOException e) {
            // Rejections and I/O errors become unchecked, so the overridden signature needs no
            // checked exceptions.
            throw new RepositoryRuntimeException(e);
        } finally {
            // The metadata stream is closed on every path, including failure, so the caller does
            // not need to close it.
            IOUtils.closeQuietly(metadata);
        }
    }
}
