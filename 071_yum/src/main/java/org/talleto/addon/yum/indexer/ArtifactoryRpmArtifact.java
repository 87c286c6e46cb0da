/*
 * Adapts a repository file entry to the RPM indexer's artifact interface. Checksum, size and
 * modification time are read straight from the wrapped file info. Content is fetched only when
 * getStream is called, by looking the repository up through the repository service. The optional
 * root directory makes getRelativePath report paths relative to that directory rather than to the
 * repository.
 */
package org.talleto.addon.yum.indexer;

import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.talleto.fs.FileInfo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.spring.InternalArtifactoryContext;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactoryRpmArtifact implements RpmArtifact {
    private static final Logger log = LoggerFactory.getLogger(ArtifactoryRpmArtifact.class);

    private InternalArtifactoryContext context;
    /**
     * May be null, as the two-argument constructor passes; relative paths then stay
     * repository-relative.
     */
    private RepoPath rootRepoDir;
    private FileInfo rpm;

    public ArtifactoryRpmArtifact(InternalArtifactoryContext context, RepoPath rootRepoDir, FileInfo rpm) {
        this.context = context;
        this.rootRepoDir = rootRepoDir;
        this.rpm = rpm;
    }

    public ArtifactoryRpmArtifact(InternalArtifactoryContext context, FileInfo rpm) {
        this(context, null, rpm);
    }

    @Override
    public FileInfo getFileInfo() {
        return rpm;
    }

    @Override
    public String getSha1() {
        return rpm.getSha1();
    }

    @Override
    public String getRelativePath() {
        if (rootRepoDir != null) {
            // Example: root path "el7" and file path "el7/x86_64/a.rpm" give "x86_64/a.rpm"; a
            // file outside the root keeps its full path because removeStart changes nothing.
            return StringUtils.removeStart(rpm.getRelPath(), rootRepoDir.getPath() + "/");
        }
        return rpm.getRelPath();
    }

    @Override
    public long getLastModified() {
        return rpm.getLastModified();
    }

    @Override
    public long getSize() {
        return rpm.getSize();
    }

    @Override
    public InputStream getStream() {
        log.debug("Acquiring the content stream of '{}'", rpm.getRepoPath());
        // The repository is resolved on every call, from local or cached repositories by the
        // file's repo key.
        LocalRepo localRepo =
                context.beanForType(InternalRepositoryService.class)
                        .localOrCachedRepositoryByKey(rpm.getRepoKey());
        // Failures are logged and reported as null rather than thrown, so callers must check the
        // result.
        if (rpm.getRepoPath() == null || localRepo == null) {
            log.error("Unable to get stream for: '{}', '{}'", rpm.getName(), rpm.getRepoPath());
            return null;
        }
        VfsFile immutableFile = localRepo.getImmutableFile(rpm.getRepoPath());
        if (immutableFile != null) {
            return immutableFile.getStream();
        }
        log.error("Unable to get stream for: '{}', '{}'", rpm.getName(), rpm.getRepoPath());
        return null;
    }

    /**
     * The stream from getStream belongs to the caller; this object holds nothing of its own to
     * release.
     */
    @Override
    public void dispose() {
        //Ignore
    }
}
