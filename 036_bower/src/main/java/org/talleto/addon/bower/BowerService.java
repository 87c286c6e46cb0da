package org.talleto.addon.bower;

import org.talleto.api.repo.Async;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.bower.model.BowerMetadata;

/**
 * Bower service api
 *
 */
public interface BowerService {

    /**
     * Extracts, parses and returns Bower metadata of an existing Bower package.
     *
     * @param repoPath A path of an existing Bower package.
     * @return A parsed {@link BowerMetadata}, if exist.
     */
    BowerMetadata getBowerMetadata(RepoPath repoPath);

    /**
     * Indexes a Bower package.
     *
     * @param fileInfo the Bower package file.
     * @param version version of the package
     */
    void addBowerPackage(FileInfo fileInfo, String version);

    /**
     * Perform Bower packaging remove operation (actually does nothing).
     *
     * @param fileInfo the Bower package file info.
     */
    void removeBowerPackage(FileInfo fileInfo);

    /**
     * Use standard criteria to determine if the file is a Bower package.
     *
     * @param fileName File name to check.
     * @return True if the file is a Bower package.
     */
    boolean isBowerFile(String fileName);

    /**
     * Re-indexes all Bower packages in the specified repository by recursively walking the repository trees.
     *
     * @param repoKey Key of repository to reindex.
     */
    void requestAsyncReindexBowerPackages(String repoKey);

    /**
     * This method is the actual one that runs asynchronously to reindex Bower packages.
     */
    @Async(authenticateAsSystem = true)
    void asyncReindex();
}
