package org.talleto.addon.chef;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;

import org.talleto.addon.chef.index.ChefCookbookWorkItem;
import org.talleto.addon.chef.index.ChefVirtualCookbooksWorkItem;
import org.talleto.api.repo.Async;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.model.CookbookMetadata;
import org.jalrenor.repomd.chef.rest.ChefRequestContext;

/**
 * All three indexing methods run on the work queue inside a transaction.
 * extractAndIndexChefCookbooks, used from event listeners, is not delayed until commit. The
 * virtual-metadata and single-cookbook methods wait for the caller's commit.
 */
public interface ChefService {

    /**
     * Merges search/universe results from all repositories aggregating given virtual repository
     * @param virtualRepoKey
     * @param baseUrl
     * @param cookbookList
     * @param aggregatedRepos
     */
    CookbookList mergeCookbooksFromRemoteRepos(String virtualRepoKey, @Nonnull String baseUrl,
            CookbookList cookbookList, Set<RemoteRepo> aggregatedRepos);

    /**
     * Fetches cookbook results from remote repository
     * @param remoteRepo
     * @param cookbookName
     */
    InputStream fetchCookbook(RemoteRepo remoteRepo, @Nonnull String cookbookName) throws IOException, RepoRejectException;

    /**
     * Fetches cookbook version results from remote repository
     * @param remoteRepo
     * @param cookbookName
     * @param version
     */
    InputStream fetchCookbookVersion(RemoteRepo remoteRepo, String cookbookName, String version)
            throws IOException, RepoRejectException;

    /**
     * Tries to directly fetch the cookbook_version object, as it was calculated in the index, which holds the correct
     * download url.
     *
     * @param remoteRepo
     * @param requestContext
     * @param cookbookName
     * @param version
     */
    Response downloadCookbookVersion(RemoteRepo remoteRepo, ChefRequestContext requestContext, String cookbookName,
            String version);

    /**
     * Unlike the fetch methods, this declares no checked exceptions. Both the base URL and the
     * criteria must be non-null.
     */
    InputStream searchCookbooks(RemoteRepo remoteRepo, @Nonnull String baseUrl, @Nonnull CookbookListCriteria criteria);

    /**
     * Like fetchCookbook, this may throw IOException or RepoRejectException, which callers must
     * handle.
     */
    InputStream fetchUniverse(RemoteRepo remoteRepo) throws IOException, RepoRejectException;

    /**
     * ChefAddonImpl accepts a null result here and maps it to an empty ChefCookbookInfo.
     */
    CookbookMetadata getCookbookMetadata(RepoPath repoPath);

    /**
     * Despite its name, repoKey is a RepoPath, and ChefAddonImpl passes the repository root.
     * indexAsync selects whether reindexing runs asynchronously.
     */
    void reindexAll(RepoPath repoKey, boolean indexAsync);

    /**
     * Calculate chef virtual metadata
     *
     * @param chefVirtualCookbooksWorkItem
     */
    @Async(workQueue = true, delayUntilAfterCommit = true, transactional = true)
    void calculateVirtualRepoMetadata(ChefVirtualCookbooksWorkItem chefVirtualCookbooksWorkItem);

    /**
     * Calculate chef metadata (using event listeners)
     *
     * @param chefCookbookWorkItem
     */
    @Async(workQueue = true, transactional = true)
    void extractAndIndexChefCookbooks(ChefCookbookWorkItem chefCookbookWorkItem);

    /**
     * Calculate chef metadata (using addon)
     *
     * @param chefCookbookWorkItem
     */
    @Async(workQueue = true, delayUntilAfterCommit = true, transactional = true)
    void extractAndIndexSingleChefCookbook(ChefCookbookWorkItem chefCookbookWorkItem);

}
