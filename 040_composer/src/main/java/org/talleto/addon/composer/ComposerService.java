package org.talleto.addon.composer;

import org.talleto.addon.composer.index.ComposerDeleteCopyMoveWorkItem;
import org.talleto.addon.composer.index.ComposerPackageIndexWorkItem;
import org.talleto.addon.composer.index.ComposerPackageWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;

public interface ComposerService {


    /**
     * Will attempt to first tag the deployed artifact with appropriate meta data properties.
     * Then it will attempt actually index this package (if every thing was a success).
     *
     * @param workItem The workItem that holds all relevant information.
     */
    @Async(delayUntilAfterCommit = true,
            workQueue = true,
            transactional = true)
    void handlePackageDeployment(ComposerPackageWorkItem workItem);


    /**
     * Re-indexes the package that the deleted artifact belonged to.
     *
     * @param workItem The workItem that holds all relevant information.
     */
    @Async(delayUntilAfterCommit = true,
            workQueue = true,
            transactional = true)
    void handlePackageDeletion(ComposerDeleteCopyMoveWorkItem workItem);


    /**
     * Running the indexing of a package and of its repository.
     *
     * @param workItem The workItem that holds all relevant information.
     */
    @Async(delayUntilAfterCommit = true,
            workQueue = true,
            transactional = true)
    void indexComposerPackageAndRepo(ComposerPackageIndexWorkItem workItem);


    /**
     * Will re-index the passed-in repository.
     */
    void reindexAll(RepoPath path, String baseUrl, boolean async);

    /**
     * used for rebuilding the index on a specific repo
     *
     * @param workItem work item object to pass to the extractor
     */
    @Async(workQueue = true,
            transactional = true)
    void extractAndIndexAllComposerPackages(ComposerPackageWorkItem workItem);

    /**
     * Extracts the metadata in composer.json file and persists the information to properties.
     *
     * @param repoPath A RepoPath object that points to the actual distribution (zip etc.)
     * @return A composer metadata object.
     */
    ComposerVersionMetadata extractAndPersistMetadata(RepoPath repoPath);

    /**
     * Will extract information about a supplied archive, without touching its properties.
     *
     * @param repoPath A RepoPath object that points to the actual distribution (zip etc.)
     * @return A composer metadata object with a complete representation of the extracted data
     */
    ComposerVersionMetadata extractMetadata(RepoPath repoPath);

    /**
     * Will find the 'composer.version' in the supplied repoPath parameter (if exists).
     *
     * @param repoPath The target artifact for looking up the composer.version property
     * @return the value of the 'composer.version' if exists, null otherwise
     */
    String getVersionFromProps(RepoPath repoPath);

}
