/*
 * Answers RubyGems API calls made to a virtual repository by asking its member local and remote
 * repositories and merging what they return. Install goes to the download helper, and push and
 * yank go to the default deployment repository. Dependencies and info first query members with
 * priority resolution and retry without it only when that finds nothing, while search always runs
 * both passes. The compact "versions" index is cached in the virtual repository with a
 * "children_etags" record of each member's checksum and size. getVersions serves that cache while
 * it is fresh and otherwise rebuilds it, incrementally through byte ranges or in full, calling the
 * two calculate methods through the bean from getTransactionalMe and unwrapping the FutureTask
 * result with responseFrom.
 */
package org.talleto.addon.gems.handlers;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.talleto.addon.gems.GemsService;
import org.talleto.addon.gems.helpers.GemInfoForRestHelper;
import org.talleto.addon.gems.helpers.GemsRepositoryTypeHelper;
import org.talleto.addon.gems.helpers.GemsResponses;
import org.talleto.addon.gems.helpers.HeadersUtils;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.helpers.RestHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.index.GemsVirtualIndexHandler;
import org.talleto.addon.gems.index.merge.MetadataTransformHelper;
import org.talleto.addon.gems.metadata.GemsCompactUtils;
import org.talleto.addon.gems.model.EtagAggregatedEntry;
import org.talleto.addon.gems.model.GemInfoForRest;
import org.talleto.addon.gems.model.GemPackageInfo;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.addon.gems.model.VersionsAggregatedEntry;
import org.talleto.addon.gems.repo.GemSpecsIndexChecker;
import org.talleto.addon.gems.repo.GemsVirtualVersionsIncrementalWorkItem;
import org.talleto.addon.gems.repo.GemsVirtualVersionsWorkItem;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.Async;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.checksum.ChecksumsInfo;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.UnfoundRepoResource;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.sapi.fs.VfsFile;
import org.talleto.util.StringInputStream;
import org.jalrenor.common.ClockUtils;
import org.jruby.RubyArray;
import org.jruby.RubyHash;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static javax.ws.rs.core.Response.status;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.talleto.addon.gems.helpers.RestHelper.streamingOutputToByteArrayInputStream;
import static org.talleto.addon.gems.helpers.RestHelper.streamingOutputToString;
import static org.talleto.util.HttpUtils.isSuccessfulResponseCode;

@Component
public class GemsVirtualRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(GemsVirtualRequestHandler.class);
    /**
     * Headers that createAggregatedResponse computes from the merged body; copying them from a
     * member response would describe only that member's content.
     */
    private static final Set<String> HEADERS_TO_GENERATE = ImmutableSet.of(
        HttpHeaders.CONTENT_LENGTH, HttpHeaders.LAST_MODIFIED, HttpHeaders.ETAG,
        "X-Checksum-Md5", "X-Checksum-Sha1", "X-Checksum-Sha256");

    private final GemsRepositoryTypeHelper typeHelper;
    private final GemsVirtualIndexHandler virtualIndexHandler;
    private final InternalRepositoryService repositoryService;
    /**
     * Per-member work is done by these two handlers, and this class only chooses between them by
     * repository type and merges their answers.
     */
    private final GemsLocalRequestHandler localHandler;
    private final GemsRemoteRequestHandler remoteHandler;
    private final RubyHelper rubyHelper;
    private final DownloadService downloadService;
    private final GemsService gemsService;

    @Autowired
    public GemsVirtualRequestHandler(GemsRepositoryTypeHelper typeHelper, GemsVirtualIndexHandler virtualIndexHandler,
                                     InternalRepositoryService repositoryService, GemsLocalRequestHandler localHandler,
                                     GemsRemoteRequestHandler remoteHandler, RubyHelper rubyHelper,
                                     @Lazy DownloadService downloadService, @Lazy GemsService gemsService) {
        this.typeHelper = typeHelper;
        this.virtualIndexHandler = virtualIndexHandler;
        this.repositoryService = repositoryService;
        this.localHandler = localHandler;
        this.remoteHandler = remoteHandler;
        this.rubyHelper = rubyHelper;
        this.downloadService = downloadService;
        this.gemsService = gemsService;
    }

    /**
     * Rejects non-virtual keys. For paths that GemSpecsIndexChecker treats as calculated index
     * paths, it returns a 404 with a message when the resource does not exist in the virtual
     * repository. Every other path goes straight to rubyHelper.download.
     */
    public Response handleInstall(final String repoKey, final String path,
                                  HttpServletRequest request, HttpServletResponse response) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }
        if (GemSpecsIndexChecker.isCalculatedIndexPath(path)
            && !RepoHelper.resourceExists(repoKey, path, repositoryService)) {
            log.error("Resource {}:{} not found.", repoKey, path);
            return Response.status(Response.Status.NOT_FOUND).entity("Resource " + repoKey + ':' + path +
                " not found.").build();
        }
        return rubyHelper.download(repoKey, path, request, response);
    }

    /**
     * Returns either a RubyArray or a Response, and the caller tells them apart with instanceof.
     * Members are visited in the order of the priority-resolution list, and members that are
     * neither local nor remote leave response null. Each successful body is unmarshalled into a
     * RubyArray and appended. A Response comes back only when no member succeeded and at least one
     * returned a non-200 status. Example: members answer 404 and then 500, so 500 is returned. If
     * every response is null or empty, the result is an empty array.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object handleDependenciesByPriorityResolution(
            String repoKey, String gemsString, HttpServletRequest request, boolean isPriorityResolutionEnabled) {
        RubyArray result = RubyArray.newArray(rubyHelper.getRuntime());
        Response highestErrorInCaseOfFailed = null;
        // Set before the body is parsed, so a member whose body fails to unmarshal still counts as
        // a success and suppresses the error response.
        boolean hasAnySuccess = false;
        List<Repo> filteredRepoList =
            RepoHelper.assembleSearchRepositoriesListByPriorityResolution(repoKey,
                repositoryService, isPriorityResolutionEnabled);
        log.debug("Fetching dependencies for {}:{} priority resolution :{}", repoKey, gemsString, isPriorityResolutionEnabled);
        for (Repo orderedRepo : filteredRepoList) {
            String orderedKey = orderedRepo.getKey();
            Response response = null;
            if (typeHelper.isLocal(orderedKey)) {
                response = localHandler.handleDependencies(orderedKey, gemsString);
            } else if (typeHelper.isRemote(orderedKey)) {
                response = remoteHandler.handleDependencies(orderedKey, gemsString, request);
            }
            if (RestHelper.responseOKNotEmpty(response)) {
                hasAnySuccess = true;
                Object entity = response.getEntity();
                // Member handlers may return the marshalled list as a String, a byte array or a
                // StreamingOutput, and all three are unmarshalled the same way.
                if (entity instanceof String) {
                    try {
                        RubyArray rubyArray = (RubyArray) rubyHelper.unmarshal(new StringInputStream((String) response.getEntity()));
                        if (rubyArray != null) {
                            result.addAll(rubyArray);
                        }
                    } catch (IOException e) {
                        log.error("Could not handle dependencies for repo {} for {}", orderedKey, gemsString);
                        log.error("", e);
                    }
                } else if (entity instanceof byte[]) {
                    try {
                        RubyArray rubyArray = (RubyArray) rubyHelper.unmarshal(new ByteArrayInputStream((byte[]) entity));
                        if (rubyArray != null) {
                            result.addAll(rubyArray);
                        }
                    } catch (IOException e) {
                        log.error("Could not handle dependencies for repo {} for {}", orderedKey, gemsString);
                        log.error("", e);
                    }
                } else if (entity instanceof StreamingOutput) {
                    try {
                        ByteArrayInputStream byteArrayInputStream =
                            streamingOutputToByteArrayInputStream((StreamingOutput) response.getEntity());
                        // An empty stream adds nothing and is never passed to unmarshal.
                        if (byteArrayInputStream.available() != 0) {
                            RubyArray rubyArray = (RubyArray) rubyHelper.unmarshal(byteArrayInputStream);
                            if (rubyArray != null) {
                                result.addAll(rubyArray);
                            }
                        }
                    } catch (IOException e) {
                        log.error("Could not handle dependencies for repo {} for {}", orderedKey, gemsString);
                        log.error("", e);
                    }
                } else {
                    log.error("Could not process dependencies for repo {} for {}", orderedKey, gemsString);
                }
            } else {
                // After the first success, setHighestErrorResponseIfNeeded keeps the stored value
                // unchanged, and the check after the loop ignores it anyway.
                highestErrorInCaseOfFailed =
                    setHighestErrorResponseIfNeeded(highestErrorInCaseOfFailed, hasAnySuccess, response);
            }
        }
        if (!hasAnySuccess && highestErrorInCaseOfFailed != null) {
            log.debug("Returning Failure {}", highestErrorInCaseOfFailed.getStatus());
            return highestErrorInCaseOfFailed;
        }
        return result;
    }

    /**
     * A first pass that yields an empty array triggers a second pass without priority resolution.
     * A Response from the first pass is returned directly, with no retry. Entries are then
     * deduplicated by name, version and platform, keeping each one's first occurrence and the
     * original order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Response handleDependencies(String repoKey, String gemsString, HttpServletRequest request) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }
        Object result = handleDependenciesByPriorityResolution(repoKey, gemsString, request, true);
        if (result instanceof RubyArray && ((RubyArray) result).isEmpty()) {
            result = handleDependenciesByPriorityResolution(repoKey, gemsString, request, false);
        }

        if(result instanceof Response) {
            return (Response) result;
        }

        // Remove duplicates
        List<NameVersionPlatformTuple> tuples = Lists.newArrayList();
        // tuples keeps the first-seen order and refMap keeps the original Ruby hash for each
        // tuple, so the output holds the member's own objects.
        Map<NameVersionPlatformTuple, Object> refMap = new HashMap<>();
        RubyArray rubyArrayResult = (RubyArray) result;
        for (Object o : rubyArrayResult) {
            // Each element is expected to be a RubyHash, which is converted to a tuple only to
            // compare identity.
            NameVersionPlatformTuple tuple = MetadataTransformHelper.rubyHashToNvpTuple((RubyHash) o);
            if (!tuples.contains(tuple)) {
                tuples.add(tuple);
                refMap.put(tuple, o);
            }
        }
        RubyArray finalResult = RubyArray.newArray(rubyHelper.getRuntime());
        for (NameVersionPlatformTuple tuple : tuples) {
            finalResult.add(refMap.get(tuple));
        }

        log.debug("successfully fetched dependencies for {}:{} with {} entries", repoKey, gemsString, finalResult.size());
        // Marshalling runs when the container writes the entity, not when the Response is built.
        StreamingOutput streamingOutput = sink -> rubyHelper.marshal(finalResult, sink);
        return Response.ok().entity(streamingOutput).build();
    }

    /**
     * Replaces the stored error only while nothing has succeeded, the new response is non-null and
     * not 200, and its status is strictly higher. Example: stored 404 and new 502 gives 502, while
     * a second 404 keeps the first one.
     */
    private Response setHighestErrorResponseIfNeeded(Response highestErrorInCaseOfFailed, boolean hasAnySuccess,
                                                     Response response) {
        if (!hasAnySuccess && isNotOk(response) && isHigherResonse(highestErrorInCaseOfFailed, response)) {
            log.debug("Setting highestErrorResponseTo {}", response.getStatus());
            highestErrorInCaseOfFailed = response;
        }
        return highestErrorInCaseOfFailed;
    }

    /**
     * An empty slot counts as lower than any response.
     */
    private boolean isHigherResonse(Response highestErrorInCaseOfFailed, Response response) {
        return highestErrorInCaseOfFailed == null || highestErrorInCaseOfFailed.getStatus() < response.getStatus();
    }

    /**
     * A null response is not counted as an error, so members that were never queried cannot become
     * the returned failure.
     */
    private boolean isNotOk(Response response) {
        return response != null && response.getStatus() != HttpStatus.SC_OK;
    }

    /**
     * Collects the non-null GemInfoForRest from each member in order. An exception from any member
     * is logged and rethrown, which aborts the whole pass.
     */
    private List<GemInfoForRest> handleInfoByPriorityResolution(
            String repoKey, String gemName, String requestUri, HttpServletRequest request,
            boolean isPriorityResolutionEnabled, String realFormat) throws Exception {
        List<GemInfoForRest> result = Lists.newArrayList();

        for (Repo orderedRepo : RepoHelper.assembleSearchRepositoriesListByPriorityResolution(repoKey,
                repositoryService, isPriorityResolutionEnabled)) {
            String orderedKey = orderedRepo.getKey();
            try {
                GemInfoForRest gemInfoForRest;
                if (typeHelper.isLocal(orderedKey)) {
                    gemInfoForRest = localHandler.doHandleInfo(orderedKey, gemName, requestUri);
                } else if (typeHelper.isRemote(orderedKey)) {
                    gemInfoForRest = remoteHandler.doHandleInfo(orderedKey, gemName, realFormat, requestUri, request);
                } else {
                    gemInfoForRest = null;
                }

                if (gemInfoForRest != null) {
                    result.add(gemInfoForRest);
                }
            } catch (Exception e) {
                log.error("Could not handle info for " + repoKey + ':' + gemName, e);
                throw e;
            }
        }

        return result;
    }

    /**
     * Tries with priority resolution, retries without it when that finds nothing, and returns the
     * first entry of GemInfoForRestHelper.findLatestVersion. The format suffix sets both the
     * remote request format and the response MIME type, so ".json" becomes "application/json".
     */
    public Response handleInfo(String repoKey, String gemName, String format, String requestUri, HttpServletRequest request) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        // Drops the first character of the suffix, so ".json" gives "json". A blank format
        // defaults to json.
        String realFormat = isBlank(format) ? "json" : format.substring(1);

        List<GemInfoForRest> result;
        try {
            result = handleInfoByPriorityResolution(repoKey, gemName, requestUri, request,
                true, realFormat);

            if (result.isEmpty()) {
                result = handleInfoByPriorityResolution(repoKey, gemName, requestUri, request,
                    false, realFormat);
            }
        } catch (Exception e) {
            // Failures from either pass become a bare 500, because the detail has already been
            // logged in the pass method.
            return Response.serverError().build();
        }

        if (!result.isEmpty()) {
            List<GemInfoForRest> latestResults = GemInfoForRestHelper.findLatestVersion(result);
            if (!latestResults.isEmpty()) {
                Object latest = latestResults.get(0);
                if (latest != null) {
                    log.debug("handleInfo found {}", gemName);
                    String mimeType = "application/" + realFormat;
                    return Response.ok().entity(latest).type(mimeType).build();
                }
            }
        }

        return GemsResponses.rubygemNotFound(gemName);
    }

    /**
     * Passes the raw format, not the stripped one, to the member handlers. Each successful entity
     * must be a collection of GemInfoForRest, and a cast or read failure is logged and rethrown.
     */
    private List<GemInfoForRest> handleSearchByPriorityResolution(
            String repoKey, String format, String query, String requestUri,
            HttpServletRequest request, boolean isPriorityResolutionEnabled) throws Exception {
        List<GemInfoForRest> result = Lists.newArrayList();
        for (Repo orderedRepo : RepoHelper.assembleSearchRepositoriesListByPriorityResolution(repoKey,
                repositoryService, isPriorityResolutionEnabled)) {
            String orderedKey = orderedRepo.getKey();
            Response response;
            if (typeHelper.isLocal(orderedKey)) {
                response = localHandler.handleSearch(orderedKey, format, query, requestUri);
            } else if (typeHelper.isRemote(orderedKey)) {
                response = remoteHandler.handleSearch(orderedKey, format, query, requestUri, request);
            } else {
                response = null;
            }

            if (RestHelper.responseOKNotEmpty(response)) {
                try {
                    result.addAll((Collection<? extends GemInfoForRest>) response.getEntity());
                } catch (Exception e) {
                    log.error("Could not handle search for {}, due to {}", query, e.getMessage());
                    throw e;
                }
            }
        }
        return result;
    }

    /**
     * Unlike handleInfo, it always runs both passes and merges them by gem name, with results from
     * the priority pass taking precedence. Example: the priority pass gives rails from A, and the
     * second pass gives rails from B and rake from C, so the map holds rails from A and rake from
     * C. The merged values then go through findLatestVersion.
     */
    public Response handleSearch(String repoKey, String format, String query, String requestUri, HttpServletRequest request) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        if (StringUtils.isBlank(query)) {
            return GemsResponses.missingQueryParam("query");
        }

        String realFormat = isBlank(format) ? "json" : format.substring(1);

        List<GemInfoForRest> result;
        Map<String, GemInfoForRest> mapResult;
        try {
            result = handleSearchByPriorityResolution(repoKey, format, query, requestUri, request, true);

            // The merge function keeps the first entry per name, so within the priority pass the
            // earlier member wins.
            mapResult = result.stream().collect(Collectors.toMap(GemInfoForRest::getName, infoObject -> infoObject,
                (first, second) -> first));

            result = handleSearchByPriorityResolution(repoKey, format, query, requestUri, request, false);
        } catch (Exception e) {
            return Response.serverError().build();
        }

        // putIfAbsent lets second-pass results fill only names the priority pass did not already
        // have.
        result.stream().forEach(gemInfo -> mapResult.putIfAbsent(gemInfo.getName(), gemInfo));
        List<GemInfoForRest> latestResults = Lists.newArrayList();
        if (!mapResult.isEmpty()) {
            latestResults = GemInfoForRestHelper.findLatestVersion(mapResult.values().stream().collect(Collectors.toList()));
        }

        log.debug("handleSearch found {} results for {}", latestResults.size(), query);
        // The anonymous GenericEntity subclass keeps the List<GemInfoForRest> type argument at
        // runtime, so JAX-RS can choose a writer for the generic list.
        GenericEntity entity = new GenericEntity<List<GemInfoForRest>>(latestResults) {
        };
        String mimeType = "application/" + realFormat;
        return Response.ok().entity(entity).type(mimeType).build();
    }

    /**
     * Full recalculation of the virtual index. Any failure becomes an empty 500.
     */
    public Response handleReindex(final String repoKey) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        try {
            virtualIndexHandler.recalculateIndex(repoKey);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    /**
     * Same contract as handleReindex, but delegates to updateIndex instead of a full
     * recalculation.
     */
    public Response handleUpdateIndex(String repoKey) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        try {
            virtualIndexHandler.updateIndex(repoKey);
            return Response.ok().build();
        } catch (Exception e) {
            return Response.serverError().build();
        }
    }

    /**
     * Uploads to a virtual repository land in its default deployment local repository. Without one
     * configured, the answer is a 400 with no body.
     */
    public Response handlePush(String repoKey, File gemfile) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        VirtualRepoDescriptor virtualRepoDescriptor = repositoryService.virtualRepoDescriptorByKey(repoKey);
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        if (defaultDeploymentRepo == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        return localHandler.handlePush(defaultDeploymentRepo.getKey(), gemfile);
    }

    /**
     * Yanking resolves the target exactly like handlePush and delegates to the local handler.
     */
    public Response handleYank(String repoKey, String gemName) {
        if (!typeHelper.isVirtual(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        VirtualRepoDescriptor virtualRepoDescriptor = repositoryService.virtualRepoDescriptorByKey(repoKey);
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        if (defaultDeploymentRepo == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        return localHandler.handleYank(defaultDeploymentRepo.getKey(), gemName);
    }

    /**
     * Chooses one of three paths. With no cached versions resource, it builds the file in full.
     * With an unexpired cache, it serves the cache using headers copied from the client request.
     * With an expired cache, it updates incrementally from what members report past their recorded
     * sizes. A missing virtual repository gives 404, and any exception gives a 500 carrying its
     * message.
     */
    public Response getVersions(String repoKey, HttpServletRequest originalRequest) {
        try {
            VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoKey);
            if (virtualRepo == null) {
                log.warn("Could not get versions of a deleted repository {}", repoKey);
                return status(HttpStatus.SC_NOT_FOUND).build();
            }
            DownloadRequestContext downloadRequestContext = getVersionsDownloadRequestContext(virtualRepo);
            RepoResource versionsResource = virtualRepo.getInfoFromVirtualCache(downloadRequestContext);

            if (versionsResource == null || versionsResource instanceof UnfoundRepoResource) {
                // Called through the bean from getTransactionalMe rather than on this, and the
                // returned object is unwrapped by responseFrom.
                return responseFrom(getTransactionalMe().calculateVersionsFull(new GemsVirtualVersionsWorkItem(virtualRepo)), repoKey);
            }
            if (!virtualRepo.isCachedResourceExpired(versionsResource)) {
                Map<String, String> requestHeaders = new HashMap<>();
                GemsVirtualVersionsIncrementalWorkItem.populateRequestHeaders(originalRequest, requestHeaders);
                return serveFromCache(virtualRepo, requestHeaders);
            }
            return responseFrom(getTransactionalMe().calculateVersionsIncrementally(
                    new GemsVirtualVersionsIncrementalWorkItem(virtualRepo, originalRequest, downloadRequestContext, versionsResource)), repoKey);
        } catch (Exception e) {
            log.error("Could not calculate virtual versions file for repo {}: {}", repoKey, e.getMessage());
            log.debug("Could not calculate virtual versions file for repo {}", repoKey, e);
            return Response.serverError().entity(e.getMessage()).build();
        }
    }

    /**
     * Expects a FutureTask whose value is a map keyed by repository key, and get() blocks until
     * the work item finishes.
     */
    private Response responseFrom(Object result, String repoKey) throws Exception {
        return (Response) ((Map<?, ?>) ((FutureTask<?>) result).get()).get(repoKey);
    }

    /**
     * Builds an internal request for the virtual "versions" path with redirects disabled. It is
     * used for the cache lookup and carried by the incremental work item.
     */
    @Nonnull
    private DownloadRequestContext getVersionsDownloadRequestContext(VirtualRepo virtualRepo) {
        RepoPath repoPath = virtualRepo.getRepoPath("versions");
        InternalArtifactoryRequest internalArtifactoryRequest =
                InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    /**
     * Reads children_etags and falls back to a full rebuild when the record is missing, names a
     * member no longer in the virtual repository, or holds a checksum gemsService no longer knows.
     * Known members are asked only for bytes past their recorded size. Example: size 1000 sends
     * "Range: bytes=1000-". Members without a record are fetched whole. The new lines become a
     * diff that is applied to the cache before serving it.
     */
    @Nonnull
    @Async(workQueue = true, authenticateAsSystem = true, blockUntilFinished = true)
    public Object calculateVersionsIncrementally(GemsVirtualVersionsIncrementalWorkItem workItem) {
        log.debug("Starting to calculate versions file incrementally for {}", workItem.getRepoKey());
        Map<String, EtagAggregatedEntry> childrenEtags = getChildrenEtags(workItem.getVirtualRepo());
        if (childrenEtags == null) {
            return calculateVersionsFull(new GemsVirtualVersionsWorkItem(workItem.getVirtualRepo()));
        }

        List<Repo> repos = RepoHelper.assembleSearchRepositoriesList(workItem.getRepoKey(), repositoryService);
        // Any recorded member that is absent from the current member list forces a full rebuild
        // instead of an appended diff.
        if (repositoryRemovedFromVirtual(childrenEtags, repos)) {
            return calculateVersionsFull(new GemsVirtualVersionsWorkItem(workItem.getVirtualRepo()));
        }

        TreeMap<String, VersionsAggregatedEntry> aggregatedVersions = new TreeMap<>();
        Response successfulResponse = null;
        Response errorResponse = null;
        Date lastModified = null;
        Set<EtagAggregatedEntry> newChildrenEtags = new HashSet<>();

        for (Repo repo : repos) {
            EtagAggregatedEntry etagEntry = childrenEtags.get(repo.getKey());
            InternalArtifactoryRequest request = createInternalRequest(repo, "versions");
            if (etagEntry != null) {
                // A recorded checksum missing from the etags cache means that member was
                // reindexed, so its earlier bytes cannot be trusted as a prefix and the whole file
                // is recalculated.
                if (!gemsService.etagsContains(repo.getKey(), etagEntry.getChecksum())) {
                    log.trace("{} {} was not found in etags cache", repo.getKey(), etagEntry.getChecksum());
                    log.debug("Switching to calculate full versions file for {} because {} has been reindexed",
                            workItem.getRepoKey(), repo.getKey());
                    return calculateVersionsFull(new GemsVirtualVersionsWorkItem(workItem.getVirtualRepo()));
                }
                request.setHeader(HttpHeaders.RANGE, "bytes=" + etagEntry.getSize() + "-");
            }

            Response response = repo.isLocal()
                    ? localHandler.getVersions(repo.getKey(), request)
                    : remoteHandler.getVersions(repo.getKey(), request);
            // Closes each member response once its body has been read.
            try (Response ignored = response) {
                if (response == null || response.getEntity() == null ||
                        (response.getStatus() != HttpStatus.SC_OK && response.getStatus() != HttpStatus.SC_PARTIAL_CONTENT)) {
                    // Keeps the previous record so the next run asks from the same offset again.
                    newChildrenEtags.add(etagEntry);
                    // A 416 means the member has nothing past the recorded offset, so it is not
                    // treated as a failure.
                    if (errorResponse == null && response != null && response.getStatus() != HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                        errorResponse = response;
                    }
                    continue;
                }

                try {
                    // Incremental mode clears member checksums, so calculateMissingDetails later
                    // fetches them from the merged package info.
                    addEntriesToVersions(aggregatedVersions, response, false);
                    successfulResponse = successfulResponse == null ? response : successfulResponse;
                    Date modified = (Date) response.getHeaders().get(HttpHeaders.LAST_MODIFIED).get(0);
                    if (lastModified == null || modified.after(lastModified)) {
                        lastModified = modified;
                    }
                    addToChildrenEtags(newChildrenEtags, repo.getKey(), etagEntry, response);
                } catch (Exception e) {
                    log.error("Could not read getVersions response from {}: {}", repo.getKey(), e.getMessage());
                    log.debug("", e);
                }
            }
        }

        if (!aggregatedVersions.isEmpty() && successfulResponse != null) {
            Object result = createSuccessResponse(aggregatedVersions, workItem, newChildrenEtags);
            if (result != null)
                return result;
        }

        if (errorResponse != null) {
            return createErrorResponse(errorResponse);
        }

        // Reached when no member added entries and none returned a reportable error, for example
        // when every member answered 416. The cache is marked fresh again and served as it is.
        repositoryService.unexpireIfExists(workItem.getVirtualRepo(), "versions");
        return serveFromCache(workItem.getVirtualRepo(), workItem.getRequestHeaders());
    }

    /**
     * Returns null when the record file is absent or unreadable, and callers treat null as a
     * reason to rebuild in full. Keys are member repository keys.
     */
    @Nullable
    private Map<String, EtagAggregatedEntry> getChildrenEtags(VirtualRepo virtualRepo) {
        Map<String, EtagAggregatedEntry> childrenEtags = null;
        VfsFile file = virtualRepo.getImmutableFile(virtualRepo.getRepoPath("children_etags"));
        if (file != null) {
            try {
                childrenEtags = GemsCompactUtils.parseChildrenEtags(file.getStream());
            } catch (IOException e) {
                log.error("Couldn't read children etags file in virtual repo {}: {}", virtualRepo.getKey(), e.getMessage());
                log.debug("Couldn't read children etags file in virtual repo " + virtualRepo.getKey(), e);
            }
        }
        return childrenEtags;
    }

    /**
     * Takes the checksum from the quoted ETag, so "\"abc\"" becomes abc. For a 206 reply, it adds
     * the partial length to the recorded size. Example: 1000 recorded plus Content-Length 250
     * stores 1250. A 200 reply stores its own length.
     */
    private void addToChildrenEtags(Set<EtagAggregatedEntry> newChildrenEtags, String repoKey, EtagAggregatedEntry etagEntry, Response response) {
        String etag = (String) response.getHeaders().get(HttpHeaders.ETAG).get(0);
        String checksum = etag.substring(1, etag.length() - 1);
        String size = (String) response.getHeaders().get(HttpHeaders.CONTENT_LENGTH).get(0);
        if (response.getStatus() == HttpStatus.SC_PARTIAL_CONTENT && etagEntry != null) {
            size = String.valueOf(Long.parseLong(etagEntry.getSize()) + Long.parseLong(size));
        }
        newChildrenEtags.add(new EtagAggregatedEntry(repoKey, checksum, size));
    }

    private boolean repositoryRemovedFromVirtual(Map<String, EtagAggregatedEntry> childrenEtags, List<Repo> repos) {
        // True when any recorded member key matches none of the current members.
        return childrenEtags.keySet().stream().anyMatch(repoName -> repos.stream().noneMatch(repo -> repo.getKey().equals(repoName)));
    }

    /**
     * For non-local members, it also sets an alternative download URL of the remote base URL plus
     * "/" plus the path, and casts the member to HttpRepo to get that URL.
     */
    private InternalArtifactoryRequest createInternalRequest(Repo repo, String path) {
        RepoPath repoPath = RepoPathFactory.create(repo.getKey(), path);
        InternalArtifactoryRequest req = new InternalArtifactoryRequest(repoPath, true);
        if (!repo.isLocal()) {
            req.setAlternativeRemoteDownloadUrl(((HttpRepo) repo).getUrl() + "/" + path);
        }
        return req;
    }

    @Nonnull
    private Response serveFromCache(VirtualRepo virtualRepo, Map<String, String> headers) {
        log.debug("Serving versions from cache for {}", virtualRepo.getKey());
        RepoPath repoPath = RepoPathFactory.create(virtualRepo.getKey(), "versions");
        InternalArtifactoryRequest req = createInternalRequestWithRange(virtualRepo, headers, repoPath);

        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            downloadService.process(req, res);
            if (isSuccessfulResponseCode(res.getStatus())) {
                VfsFile versions = virtualRepo.getImmutableFile(repoPath);
                if (versions != null) {
                    HeadersUtils.setEtag(res, versions.getMd5());
                }
            }
            return res.build();
        } catch (RestException e) {
            return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
        } catch (Exception e) {
            return GemsLocalRequestHandler.serverErrorResponse(virtualRepo.getKey(), "versions", e);
        }
    }

    /**
     * Copies every header onto the request except Range. Range is handed to
     * HeadersUtils.addRangeHeaderIfPossible along with the If-None-Match value, and that helper
     * decides whether to apply it.
     */
    @Nonnull
    private InternalArtifactoryRequest createInternalRequestWithRange(VirtualRepo virtualRepo,
                                                                      Map<String, String> headers, RepoPath repoPath) {
        InternalArtifactoryRequest req = new InternalArtifactoryRequest(repoPath, true);
        headers.forEach((header, value) -> {
            if (HttpHeaders.RANGE.equals(header)) {
                HeadersUtils.addRangeHeaderIfPossible(headers.get(HttpHeaders.IF_NONE_MATCH),
                        value, req, virtualRepo.getKey(), gemsService);
            } else {
                req.addHeader(header, value);
            }
        });
        return req;
    }

    /**
     * Fills in missing checksums, settles pending removals and turns the aggregated entries into
     * diff text. A non-blank diff is written through updateVirtualIndexFiles with the existing
     * resource, context and new member records, and a write failure returns a 500 naming the
     * repository. The refreshed cache is then served. A blank diff skips the write, so the member
     * records are not updated.
     */
    @Nullable
    private Object createSuccessResponse(TreeMap<String, VersionsAggregatedEntry> aggregatedVersions,
                                         GemsVirtualVersionsIncrementalWorkItem workItem,
                                         Set<EtagAggregatedEntry> newChildrenEtags) {
        calculateMissingDetails(aggregatedVersions, false, workItem.getRepoKey());
        String diff = createVersionsDiff(aggregatedVersions);
        if (!StringUtils.isBlank(diff)) {
            try {
                gemsService.updateVirtualIndexFiles(workItem.getVirtualRepo(), workItem.getVersionsResource(),
                        workItem.getDownloadRequestContext(), diff, newChildrenEtags);
            } catch (Exception e) {
                return Response.serverError()
                        .entity("Could not update virtual repository " + workItem.getRepoKey() + " index files: " + e.getMessage())
                        .build();
            }
        }
        return serveFromCache(workItem.getVirtualRepo(), workItem.getRequestHeaders());
    }

    /**
     * Emits one line per package in package-name order and skips blank entries. Unlike
     * createResponseBody, it adds no created_at header.
     */
    @Nonnull
    private String createVersionsDiff(TreeMap<String, VersionsAggregatedEntry> aggregatedVersions) {
        StringBuilder sb = new StringBuilder();
        aggregatedVersions.forEach((packageName, entry) -> {
            String line = entry.toString();
            if (StringUtils.isNotBlank(line)) {
                sb.append(line).append("\n");
            }
        });
        return sb.toString();
    }

    /**
     * Fetches the complete versions file from every member without a Range header, merges them,
     * resolves checksums and builds a body with a created_at header. It saves that body and the
     * member records, then returns it with regenerated headers. A save failure is only logged, so
     * the client still gets the body. With no entries, it returns the first failing member's
     * response or, failing that, 404.
     */
    @Nonnull
    @Async(workQueue = true, authenticateAsSystem = true, blockUntilFinished = true)
    public Object calculateVersionsFull(GemsVirtualVersionsWorkItem workItem) {
        log.debug("Starting to calculate full versions file for {}", workItem.getRepoKey());
        TreeMap<String, VersionsAggregatedEntry> aggregatedVersions = new TreeMap<>();
        Response successfulResponse = null;
        Response errorResponse = null;
        Date lastModified = null;
        Set<EtagAggregatedEntry> newChildrenEtags = new HashSet<>();

        for (Repo repo : RepoHelper.assembleSearchRepositoriesList(workItem.getRepoKey(), repositoryService)) {
            InternalArtifactoryRequest request = createInternalRequest(repo, "versions");
            Response response = repo.isLocal()
                    ? localHandler.getVersions(repo.getKey(), request)
                    : remoteHandler.getVersions(repo.getKey(), request);

            try (Response ignored = response) {
                if (!RestHelper.responseOKNotEmpty(response)) {
                    if (errorResponse == null) {
                        errorResponse = response;
                    }
                    continue;
                }

                try {
                    // Full mode keeps member checksums, so a package reported with the same
                    // checksum by every member needs no extra lookup.
                    addEntriesToVersions(aggregatedVersions, response, true);
                    successfulResponse = successfulResponse == null ? response : successfulResponse;
                    // The latest Last-Modified among successful members becomes the aggregated
                    // response's Last-Modified.
                    Date modified = (Date) response.getHeaders().get(HttpHeaders.LAST_MODIFIED).get(0);
                    if (lastModified == null || modified.after(lastModified)) {
                        lastModified = modified;
                    }
                    // No earlier record, so the stored size is the member's whole Content-Length.
                    addToChildrenEtags(newChildrenEtags, repo.getKey(), null, response);
                } catch (Exception e) {
                    log.error("Could not read getVersions response from {}: {}", repo.getKey(), e.getMessage());
                    log.debug("", e);
                }
            }
        }

        if (!aggregatedVersions.isEmpty() && successfulResponse != null) {
            calculateMissingDetails(aggregatedVersions, true, workItem.getRepoKey());
            String body = createResponseBody(aggregatedVersions);
            saveVersionsFile(workItem.getVirtualRepo(), body, newChildrenEtags);
            return createAggregatedResponse(body, successfulResponse, lastModified);
        }

        if (errorResponse != null) {
            return createErrorResponse(errorResponse);
        }

        return status(HttpStatus.SC_NOT_FOUND).build();
    }

    /**
     * Parses a member's compact versions text into package entries and merges them into the
     * TreeMap. A new package is inserted as it is. An existing one gains the new versions and
     * removal marks, and its checksum is cleared when the members disagree. Example: A reports
     * rails with checksum X and B reports checksum Y, so rails ends with null and is recomputed
     * later. The entity must be a StreamingOutput.
     */
    private void addEntriesToVersions(TreeMap<String, VersionsAggregatedEntry> aggregatedVersions,
                                      Response response, boolean fullCalculation) throws IOException {
        InputStream is = streamingOutputToByteArrayInputStream((StreamingOutput) response.getEntity());
        GemsCompactUtils.parseVersions(is).forEach((packageName, entry) -> {
            if (!fullCalculation) {
                entry.setChecksum(null);
            }
            VersionsAggregatedEntry aggregatedEntry = aggregatedVersions.get(packageName);
            if (aggregatedEntry == null) {
                aggregatedVersions.put(packageName, entry);
            } else {
                entry.getVersions().forEach(aggregatedEntry::addVersion);
                entry.getVersionsToRemove().forEach(aggregatedEntry::addVersionToRemove);
                if (!StringUtils.equals(entry.getChecksum(), aggregatedEntry.getChecksum())) {
                    aggregatedEntry.setChecksum(null);
                }
            }
        });
    }

    /**
     * Full mode first clears removal marks. Any entry that lacks a checksum or still has removals
     * is looked up through getPackageInfo on the virtual key, which merges all members. The quoted
     * ETag supplies the checksum. A removal is dropped when some member still has that version. A
     * failed lookup or parse leaves the entry unchanged.
     */
    private void calculateMissingDetails(TreeMap<String, VersionsAggregatedEntry> aggregatedVersions,
                                         boolean fullCalculation, String repoKey) {
        aggregatedVersions.forEach((packageName, entry) -> {
            if (fullCalculation) {
                entry.getVersionsToRemove().clear();
            }
            if (entry.getChecksum() == null || !entry.getVersionsToRemove().isEmpty()) {
                try {
                    try (Response response = getPackageInfo(repoKey, packageName)) {
                        if (RestHelper.responseOKNotEmpty(response)) {
                            if (entry.getChecksum() == null) {
                                String etag = (String) response.getHeaders().get(HttpHeaders.ETAG).get(0);
                                String checksum = etag.substring(1, etag.length() - 1);
                                entry.setChecksum(checksum);
                            }
                            if (!entry.getVersionsToRemove().isEmpty()) {
                                GemPackageInfo packageInfo = new GemPackageInfo(packageName, new TreeSet<>());
                                addVersionsToPackageInfo(packageInfo, response);
                                Set<String> existingVersions = packageInfo.getVersionsNamesSet();
                                // Iterates a copy so the entry's own removal set can change inside
                                // the loop.
                                TreeSet<String> versionsToRemove = new TreeSet<>(entry.getVersionsToRemove());
                                versionsToRemove.forEach(version -> {
                                    // Example: one member marks 1.0 as removed but another still
                                    // lists 1.0, so the removal mark is withdrawn.
                                    if (existingVersions.contains(version)) {
                                        entry.removeVersionToRemove(version);
                                    }
                                });
                            }
                        } else {
                            log.warn("Could not get {} package info from repository {} though it is listed in " +
                                "versions file. Possibly deleted: {} {}", packageName, repoKey, response.getStatus(),
                                    response.getStatusInfo().getReasonPhrase());
                        }
                    }
                } catch (IOException e) {
                    log.error("Could not parse {} package info from repository {}: {}",
                            packageName, repoKey, e.getMessage());
                }
            }
        });
    }

    /**
     * Writes the full body with no prior resource or context. A failure is logged and the caller
     * still returns the computed body.
     */
    private void saveVersionsFile(VirtualRepo virtualRepo, String body, Set<EtagAggregatedEntry> newChildrenEtags) {
        try {
            gemsService.updateVirtualIndexFiles(virtualRepo, null, null, body, newChildrenEtags);
        } catch (Exception e) {
            log.error("Could not save virtual repository {} index files: {}", virtualRepo.getKey(), e.getMessage());
            log.debug("Could not save virtual repository index files", e);
        }
    }

    /**
     * Starts with "created_at:" followed by the current time in ISO-8601 form with a zone offset
     * and a "---" separator line. Each package entry then follows in package-name order.
     */
    private String createResponseBody(TreeMap<String, VersionsAggregatedEntry> aggregatedVersions) {
        StringBuilder sb = new StringBuilder("created_at: " +
                ClockUtils.getFormattedDateTimeNow("yyyy-MM-dd'T'HH:mm:ssXXX") + "\n---\n");
        aggregatedVersions.forEach((packageName, entry) -> sb.append(entry.toString()).append("\n"));
        return sb.toString();
    }

    /**
     * Merges the "info/<package>" answers of all members into one GemPackageInfo with sorted
     * versions. It returns the aggregated body, or the first failure when nothing succeeded, or
     * 404 when there was neither. calculateMissingDetails also uses it for checksums and existing
     * versions.
     */
    public Response getPackageInfo(String repoKey, String packageName) {
        GemPackageInfo packageInfo = new GemPackageInfo(packageName, new TreeSet<>());
        Response successfulResponse = null;
        Response errorResponse = null;
        Date lastModified = null;

        for (Repo repo : RepoHelper.assembleSearchRepositoriesList(repoKey, repositoryService)) {
            InternalArtifactoryRequest request = createInternalRequest(repo, "info/" + packageName);
            Response response = repo.isLocal()
                    ? localHandler.getPackageInfo(repo.getKey(), packageName, request)
                    : remoteHandler.getPackageInfo(repo.getKey(), packageName, request);

            try (Response ignored = response) {
                if (!RestHelper.responseOKNotEmpty(response)) {
                    if (errorResponse == null) {
                        errorResponse = response;
                    }
                    continue;
                }

                try {
                    addVersionsToPackageInfo(packageInfo, response);
                    successfulResponse = successfulResponse == null ? response : successfulResponse;
                    Date modified = (Date) response.getHeaders().get(HttpHeaders.LAST_MODIFIED).get(0);
                    if (lastModified == null || modified.after(lastModified)) {
                        lastModified = modified;
                    }
                } catch (Exception e) {
                    log.error("Could not read getPackageInfo response for package {} from {}: {}",
                            packageName, repo.getKey(), e.getMessage());
                    log.debug("", e);
                }
            }
        }

        if (!packageInfo.getVersions().isEmpty() && successfulResponse != null) {
            return createAggregatedResponse(packageInfo.toString(), successfulResponse, lastModified);
        }

        if (errorResponse != null) {
            return createErrorResponse(errorResponse);
        }

        return status(HttpStatus.SC_NOT_FOUND).build();
    }

    /**
     * Member entities arrive either as a String or as a StreamingOutput, and both are read as text
     * before parsing.
     */
    private void addVersionsToPackageInfo(GemPackageInfo packageInfo, Response response) throws IOException {
        String inputStr;
        if (response.getEntity() instanceof String) {
            inputStr = (String) response.getEntity();
        } else {
            inputStr = streamingOutputToString((StreamingOutput) response.getEntity());
        }
        GemsCompactUtils.parsePackageInfo(inputStr, packageInfo);
    }

    /**
     * Starts from the merged body and copies the first value of each member header, except the
     * ones in HEADERS_TO_GENERATE. Length, Last-Modified and checksums are then computed from the
     * body, with the ETag being the quoted MD5. A checksum failure gives a 500 with its message.
     */
    @Nonnull
    private Response createAggregatedResponse(String body, Response successfulResponse, Date lastModified) {
        try {
            ResponseBuilder responseBuilder = Response.ok(body);
            successfulResponse.getHeaders().forEach((key, values) -> {
                if (!HEADERS_TO_GENERATE.contains(key)) {
                    responseBuilder.header(key, values.get(0));
                }
            });
            ChecksumsInfo checksumsInfo = ChecksumUtils.getChecksumsInfo(new StringInputStream(body));
            responseBuilder.header(HttpHeaders.CONTENT_LENGTH, body.length());
            responseBuilder.header(HttpHeaders.LAST_MODIFIED, lastModified);
            responseBuilder.header(HttpHeaders.ETAG, "\"" + checksumsInfo.getMd5() + "\"");
            responseBuilder.header("X-Checksum-Md5", checksumsInfo.getMd5());
            responseBuilder.header("X-Checksum-Sha1", checksumsInfo.getSha1());
            responseBuilder.header("X-Checksum-Sha256", checksumsInfo.getSha256());
            return responseBuilder.build();
        } catch (IOException e) {
            return Response.serverError()
                    .entity("Could not calculate body checksum: " + e.getMessage())
                    .build();
        }
    }

    /**
     * Keeps only the status and the first value of each header from the failing response, with no
     * body.
     */
    private Response createErrorResponse(Response errorResponse) {
        ResponseBuilder responseBuilder = Response.status(errorResponse.getStatus());
        errorResponse.getHeaders().forEach((key, values) -> responseBuilder.header(key, values.get(0)));
        return responseBuilder.build();
    }

    private GemsVirtualRequestHandler getTransactionalMe() {
        return ContextHelper.get().beanForType(GemsVirtualRequestHandler.class);
    }
}
