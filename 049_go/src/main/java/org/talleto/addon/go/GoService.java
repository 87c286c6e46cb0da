package org.talleto.addon.go;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.talleto.common.MutableStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.repo.StoringRepo;
import org.talleto.sapi.common.Lock;
import org.talleto.storage.fs.MutableVfsFile;

/**
 * Rewrites and annotates Go module files served through a virtual repository's cache, and indexes
 * deployed Go files.
 */
public interface GoService {
    /**
     * Modify go ZIP file retrieved from proxied repository, then save the modified file to the virtual-cache PATH.
     *
     * @param ballZipFile go ZIP file retrieved from proxied repository
     * @param virtualCacheFilePath RepoPath to save modified ZIP file
     * @param projectRepoPath Path whose repository key must be a local or cache repository
     * @param projectName Project name of the Go ZIP
     * @param version Version of Go ZIP
     */
    void modifyGoPkgZipAndSaveInVirtual(ZipFile ballZipFile, RepoPath virtualCacheFilePath, RepoPath projectRepoPath,
            String projectName, String version);


    /**
     * Populate cached go file with properties.
     *
     * @param virtualCache The virtual cache
     * @param projectPath Project path
     * @param version Version of file
     * @param virtualCacheFilePath Resource to populate properties
     */
    @Lock
    void setGoPropertiesOnVirtualCachePath(StoringRepo virtualCache, String projectPath, String version,
            RepoPath virtualCacheFilePath);

    /**
     * Sets Go index properties on a deployed file. The implementation acts only on mod and zip
     * names and ignores anything else.
     */
    void index(MutableVfsFile file, MutableStatusHolder statusHolder);

}
