/*
 * Answers Chef API requests for a remote repository by combining that repository's local cache
 * with data fetched from the remote. Each read method looks up the RemoteRepo by the repo id,
 * reads the cached view through ChefCacheUtils' cookbooks provider, then asks ChefService for the
 * remote data. Remote data is combined with cached data by CookbooksMerger or UniverseMerger, each
 * built from baseUrl and the repo key. Downloads go straight to ChefService, and delete and deploy
 * always return an error response. The three fields are set once in the constructor and read by
 * every method that reaches the repository.
 */
package org.talleto.addon.chef.repo;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.chef.ChefService;
import org.talleto.addon.chef.util.ChefCacheUtils;
import org.talleto.addon.chef.util.ChefRepoUrlUtils;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.jalrenor.repomd.chef.model.ChefUniverse;
import org.jalrenor.repomd.chef.model.CookbookDetails;
import org.jalrenor.repomd.chef.model.CookbookList;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.model.CookbookVersion;
import org.jalrenor.repomd.chef.model.InvalidDataException;
import org.jalrenor.repomd.chef.rest.ChefRequestContext;
import org.jalrenor.repomd.chef.rest.handler.ChefRepoHandler;
import org.jalrenor.repomd.chef.util.ChefUtils;
import org.jalrenor.repomd.chef.util.CookbooksMerger;
import org.jalrenor.repomd.chef.util.UniverseMerger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChefRemoteRepoHandler implements ChefRepoHandler {
    private Logger log = LoggerFactory.getLogger(ChefRemoteRepoHandler.class);

    /**
     * Combined with the repo key into a ChefRepoUrlUtils for each merger, and passed unchanged to
     * mergeCookbooksFromRemoteRepos.
     */
    private String baseUrl;
    private InternalRepositoryService repositoryService;
    private ChefService chefService;

    public ChefRemoteRepoHandler(String baseUrl,
            ChefService chefService,
            InternalRepositoryService repositoryService) {
        this.baseUrl = baseUrl;
        this.repositoryService = repositoryService;
        this.chefService = chefService;
    }

    @Override
    public Response getCookbooks(Repo<ChefWorkContext> repo,
            @Nonnull CookbookListCriteria criteria) {
        String repoKey = repo.getId();
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        CookbookList cookbookList;
        try {
            // Validation runs before any lookup, so invalid criteria end the call with an error
            // response built from the exception's error code, and the remote is never contacted.
            criteria.validate();
            log.debug("Fetching all local Cookbooks");
            cookbookList = ChefCacheUtils.getCookbooksProvider(repo).getAllCookbooks();
        } catch (InvalidDataException e) {
            return ChefUtils.buildErrorResponse(e.getErrorCode(), e);
        }
        log.debug("Done fetching {} local Cookbooks", cookbookList.getCookbooks().size());
        // The remote is wrapped in a one-element set. Filtering happens after the merge, so the
        // criteria apply to the combined local and remote list rather than to the cached entries
        // alone.
        cookbookList = chefService.mergeCookbooksFromRemoteRepos(repoKey, baseUrl, cookbookList,
                Sets.newHashSet(remoteRepo));
        cookbookList.filterWithCriteria(criteria);
        return Response.ok(cookbookList).build();
    }

    @Override
    public Response getCookbook(Repo<ChefWorkContext> repo, String cookbookName) {
        String repoKey = repo.getId();
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        Response response;
        log.debug("Fetching remote Cookbook details {} from local cache {}", cookbookName, repoKey);
        // First, query the local chef repo that is used as cache
        CookbookDetails cookbookDetails = ChefCacheUtils.getCookbooksProvider(repo).getCookbook(cookbookName);
        // try-with-resources closes the remote stream once merging is done, and skips the close
        // when fetchCookbook returns null.
        try (final InputStream stream = chefService.fetchCookbook(remoteRepo, cookbookName)) {
            log.debug("Fetching remote Cookbook details {} from {}", cookbookName, repoKey);
            // if the remote returned the Cookbook details, merge them with the cached ones
            if (stream != null) {
                CookbooksMerger cookbooksMerger = new CookbooksMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
                log.debug("Merging remote Cookbook details {} from {}", cookbookName, repoKey);
                cookbookDetails = cookbooksMerger.mergeCookbookDetail(cookbookDetails, stream);
            }
            // neither the cache nor the remote has a Cookbook with the given name
            if (cookbookDetails == null) {
                response = ChefUtils.buildNotFoundResponse(cookbookName + " not found in " + repoKey);
            } else {
                response = Response.ok(cookbookDetails).build();
            }
        } catch (Exception e) {
            log.error("An error occurred when trying to fetch Cookbook {} metadata from {}",
                    new Object[]{cookbookName, remoteRepo.getUrl(), e});
            response = ChefUtils.buildErrorResponse(e);
        }
        return response;
    }

    @Override
    public Response getCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion) {
        Response response;
        String repoKey = repo.getId();
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        log.debug("Fetching remote Cookbook version details {}-{} from local cache {}",
                cookbookName, cookbookVersion, repoKey);
        CookbookVersion cookbookVersionObj = ChefCacheUtils.getCookbooksProvider(repo).getCookbookVersion(cookbookName,
                cookbookVersion);
        // Unlike getCookbook, a cache hit is returned as is and the remote is not queried.
        if (cookbookVersionObj == null) {
            // The not-found response is the default and is what gets returned when the remote
            // yields a null stream.
            response = ChefUtils.buildNotFoundResponse(cookbookName + " : " + cookbookVersion + " not found in " + repo.getId());
            // The stream is not in try-with-resources because on success it is handed to
            // changeUrlsInRemoteVersionDetails for the response body. It is closed here only on
            // the exception path.
            InputStream stream = null;
            try {
                log.debug("Couldn't find in cache, fetching remote Cookbook version details {}-{} from external {}",
                        new Object[]{cookbookName, cookbookVersion, repoKey});
                stream = chefService.fetchCookbookVersion(remoteRepo, cookbookName, cookbookVersion);
                if (stream != null) {
                    CookbooksMerger cookbooksMerger = new CookbooksMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
                    StreamingOutput streamingOutput = cookbooksMerger.changeUrlsInRemoteVersionDetails(stream);
                    response = Response.ok(streamingOutput).build();
                }
            } catch (Exception e) {
                log.error("An error occurred when trying to fetch Cookbook {} metadata from {}",
                        new Object[]{cookbookName, remoteRepo.getUrl(), e});
                // closeQuietly accepts null, which covers a failure inside fetchCookbookVersion
                // itself, before any stream was assigned.
                IOUtils.closeQuietly(stream);
                response = ChefUtils.buildErrorResponse(e);
            }
        } else {
            response = Response.ok(cookbookVersionObj).build();
        }
        return response;
    }

    @Override
    public Response getUniverse(Repo<ChefWorkContext> repo) {
        String repoKey = repo.getId();
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        log.debug("Fetching Universe from local cache {}", repoKey);
        // The cached universe is read before the remote is contacted, so it is available to both
        // the merge branch and the fallback branch.
        ChefUniverse universe = ChefCacheUtils.getCookbooksProvider(repo).getUniverse();

        // Closed only when fetching or merging throws; otherwise the stream is handed to the
        // StreamingOutput in the response. On an exception the method returns an error response.
        InputStream stream = null;
        Response response = null;
        try {
            log.debug("Fetching Universe from remote {}", repoKey);
            stream = chefService.fetchUniverse(remoteRepo);
            if (stream != null) {
                UniverseMerger universeMerger = new UniverseMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
                log.debug("Fetched remote stream, merging Universe with local cache and remote {}", repoKey);
                // The cached universe and the remote stream are combined into one StreamingOutput.
                // This happens only when the remote returned data.
                StreamingOutput mergedStream = universeMerger.merge(universe, stream);
                response = Response.ok(mergedStream).build();
            } else {
                // With no remote stream, only the cache is served. For example, three cached
                // cookbooks with an unreachable remote yield a universe of those three.
                log.debug("Remote stream not fetched, returning only {} cached Cookbooks", universe.getAllCoookbooks().size());
                response = Response.ok(universe).build();
            }
        } catch (Exception e) {
            IOUtils.closeQuietly(stream);
            log.error("An error occurred while trying to fetch or merge Universe from {}", remoteRepo.getUrl(), e);
            response = ChefUtils.buildErrorResponse(e);
        }
        return response;
    }

    @Override
    public Response searchCookbooks(Repo<ChefWorkContext> repo, String term, CookbookListCriteria criteria) {
        String repoKey = repo.getId();
        CookbookList cookbooks;
        try {
            // As in getCookbooks, invalid criteria return the error code's response before the
            // cache or remote is touched.
            criteria.validate();
            log.debug("Searching Cookbooks in local cache {}", repoKey);
            cookbooks = ChefCacheUtils.getCookbooksProvider(repo).searchCookbooks(term, criteria);
            log.debug("Found {} Cookbooks in local cache {}", cookbooks.getCookbooks().size(), repoKey);
        } catch (InvalidDataException e) {
            return ChefUtils.buildErrorResponse(e.getErrorCode(), e);
        }
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        // A null stream is allowed here; the local search result is then returned exactly as the
        // cache produced it.
        try (final InputStream stream = chefService.searchCookbooks(remoteRepo, term, criteria)) {
            log.debug("Searching Cookbooks in remote {}", repoKey);
            // if we found the remote search results stream try to merge it with the local Cookbooks
            if (stream != null) {
                log.debug("Fetched remote search results stream for {}, merging with local", repoKey);
                CookbooksMerger cookbooksMerger = new CookbooksMerger(new ChefRepoUrlUtils(baseUrl, repoKey));
                CookbooksMerger.MergeResult mergeResult = cookbooksMerger.mergeCookbooks(cookbooks, stream);
                cookbooks = mergeResult.getCookbookList();
                // The merged list is filtered again because the remote entries have not yet been
                // checked against the criteria.
                cookbooks.filterWithCriteria(criteria);
                // The total is reset to what remains after filtering, so it matches the returned
                // entries rather than the pre-merge counts.
                cookbooks.setTotal(cookbooks.getCookbooks().size());
                log.debug("{} Cookbooks merged for {}", cookbooks.getCookbooks().size(), repoKey);
            }
        } catch (IOException e) {
            log.error("An error occurred while trying to search from {}", remoteRepo.getUrl());
        }
        return Response.ok(cookbooks).build();
    }

    @Override
    public Response downloadCookbookVersion(Repo<ChefWorkContext> repo, ChefRequestContext chefRequestContext,
            String cookbookName,
            String cookbookVersion) {
        String repoKey = repo.getId();
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        // No cache lookup happens here; ChefService builds the whole response from the remote
        // repository.
        return chefService.downloadCookbookVersion(remoteRepo, chefRequestContext, cookbookName, cookbookVersion);
    }

    @Override
    public Response deleteCookbookVersion(Repo<ChefWorkContext> repo, String cookbookName, String cookbookVersion) {
        // The remote repository is read-only through this handler, so the request always fails
        // without looking the repository up.
        return ChefUtils.buildErrorResponse("UNSUPPORTED_OPERATION", new UnsupportedOperationException(
                "Cannot delete cookbook version from remote repository"));
    }

    @Override
    public Response deployCookbook(Repo<ChefWorkContext> repo, String cookbookName, String category, InputStream in) {
        // Always fails in the same way as delete; the input stream is not read or closed here.
        return ChefUtils.buildErrorResponse("UNSUPPORTED_OPERATION",
                new UnsupportedOperationException("Cannot deploy cookbooks to a remote repo"));
    }
}
