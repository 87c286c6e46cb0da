/*
 * Serves gem API calls for remote repositories: install downloads, dependency queries, gem info,
 * search, index maintenance, and the "versions" and "info/<package>" files. Most calls are
 * forwarded to the remote as an HTTP GET whose URL joins the remote's URL with everything after
 * the second segment of the servlet path info. Dependency queries can be answered from marshalled
 * Ruby arrays cached under ".dependencies/<gem>" in the remote's local cache. If any requested gem
 * is missing or expired there, every requested gem is fetched again, the request is split in
 * halves on a 422 or 502, and each gem's list is stored back. The "versions" and "info" files go
 * through the download service and take their ETag from the MD5 of the copy in the
 * "<repoKey>-cache" repository.
 */
package org.talleto.addon.gems.handlers;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.gems.GemsService;
import org.talleto.addon.gems.exceptions.GemsDependenciesException;
import org.talleto.addon.gems.helpers.GemInfoForRestHelper;
import org.talleto.addon.gems.helpers.GemsRepositoryTypeHelper;
import org.talleto.addon.gems.helpers.GemsResponses;
import org.talleto.addon.gems.helpers.HeadersUtils;
import org.talleto.addon.gems.helpers.RestHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.index.GemsRemoteIndexHandler;
import org.talleto.addon.gems.index.merge.MetadataTransformHelper;
import org.talleto.addon.gems.model.GemInfoForRest;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.common.ConstantValues;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.ArrayUtils;
import org.jalrenor.common.StreamSupportUtils;
import org.jruby.RubyArray;
import org.jruby.RubyHash;
import org.jruby.exceptions.RaiseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;

/**
 * A Spring component with no mutable state of its own: every field is set once by the injecting
 * constructor, and each request works only on its arguments and on local variables.
 */
@Component
public class GemsRemoteRequestHandler {

    private static final Logger log = LoggerFactory.getLogger(GemsRemoteRequestHandler.class);
    private static final String PATH_DELIMITER = "/";

    private final GemsRepositoryTypeHelper typeHelper;
    private final InternalRepositoryService repositoryService;
    private final GemsRemoteIndexHandler remoteIndexHandler;
    private final RubyHelper rubyHelper;
    private final DownloadService downloadService;
    private final GemsService gemsService;

    /**
     * Name given to the placeholder hash that is cached for a requested gem the remote returned
     * nothing for. buildDependencyResponse drops entries with this name, so a cached miss still
     * counts as present in the cache but adds nothing to the answer.
     */
    private static final String ARTIFACTORY_MISSING_GEM_MARKER_FILE = "artifactory-missing-gem-marker";

    @Autowired
    public GemsRemoteRequestHandler(GemsRepositoryTypeHelper typeHelper, InternalRepositoryService repositoryService,
            GemsRemoteIndexHandler remoteIndexHandler, RubyHelper rubyHelper, DownloadService downloadService, GemsService gemsService) {
        this.typeHelper = typeHelper;
        this.repositoryService = repositoryService;
        this.remoteIndexHandler = remoteIndexHandler;
        this.rubyHelper = rubyHelper;
        this.downloadService = downloadService;
        this.gemsService = gemsService;
    }

    public Response handleInstall(String repoKey, String path, HttpServletRequest request,
            HttpServletResponse response) {
        // Install downloads are served only for remote repositories; any other key gets the
        // invalid-repository response before the download helper is called.
        if (!typeHelper.isRemote(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }
        return rubyHelper.download(repoKey, path, request, response);
    }

    /**
     * We can download dependencies in two ways:
     * 1. Enabled cache - First try to collect metadata, on missing files or expired ones download all missing packages and create metadata
     * 2. Disabled cache - Passes the request through to the remote
     * @param gems gems for which we should download dependencies for.
     */
    public Response handleDependencies(String repoKey, String gems, HttpServletRequest request) {
        // A null or empty gem list is answered with 200 and no body, without touching the cache or
        // the remote.
        if (StringUtils.isEmpty(gems)) {
            return Response.ok().build();
        }
        // The list is split on commas with no trimming, so "rails,rack" gives ["rails", "rack"],
        // while "rails, rack" keeps the leading space in " rack".
        String[] dependencyGems = gems.split(",");
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        // With dependency caching off, the call is forwarded unchanged, query string included, and
        // nothing is written to the cache.
        if (ConstantValues.gemsRemoteAllowCacheDependencies.getBoolean()) {
            // Cached metadata is used only if every requested gem has an unexpired entry; a single
            // miss sends the whole list to the remote again, overwriting the entries that were
            // already cached.
            if (isAllDependenciesExistInCache(dependencyGems, remoteRepo)) {
                return buildDependencyResponse(dependencyGems, remoteRepo);
            }
            return downloadAllDependencies(request, gems, repoKey);
        }
        return handleRemoteApiCall(repoKey, request);
    }

    public Response handleInfo(String repoKey, String gemName, String format, String requestUri,
            HttpServletRequest request) {
        try {
            // The format arrives with its leading dot, so ".xml" becomes "xml", which then gives
            // the MIME type "application/xml"; a blank format falls back to JSON.
            String realFormat = org.apache.commons.lang.StringUtils.isBlank(format) ? "json" : format.substring(1);
            GemInfoForRest gemInfoForRest = doHandleInfo(repoKey, gemName, realFormat, requestUri, request);
            // A null result means the remote gave an empty response, and it is reported as the gem
            // not being found.
            if (gemInfoForRest == null) {
                return GemsResponses.rubygemNotFound(gemName);
            }
            String mimeType = "application/" + realFormat;
            return Response.ok().entity(gemInfoForRest).type(mimeType).build();
        } catch (Exception e) {
            log.error("Could not handle info for {}:{}", repoKey, gemName);
            log.debug("", e);
            return Response.serverError().build();
        }
    }

    public Response handleSearch(String repoKey, String format, String query, String requestUri,
            HttpServletRequest request) {
        if (!typeHelper.isRemote(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }
        if (StringUtils.isBlank(query)) {
            return GemsResponses.missingQueryParam("query");
        }
        // The search is forwarded with the request's own query string; the query parameter is
        // checked above only so that a blank one is rejected before contacting the remote.
        Response response = handleRemoteApiCall(repoKey, request);
        String realFormat = org.apache.commons.lang.StringUtils.isBlank(format) ? "json" : format.substring(1);
        String mimeType = "application/" + realFormat;
        // An empty remote response yields 404 carrying an empty list, so clients still get a body
        // in the requested format.
        if (RestHelper.responseIsEmpty(response)) {
            GenericEntity result = new GenericEntity<List<GemInfoForRest>>(
                    Lists.newArrayList()) {
            };
            return Response.status(Response.Status.NOT_FOUND).entity(result).type(mimeType).build();
        }
        try {
            String resultStr;
            Object entity = response.getEntity();
            // The forwarded response may carry its body either as a byte array or as a streaming
            // output; both are decoded as UTF-8 text, and any other entity type ends in a 500.
            if (entity instanceof byte[]) {
                resultStr = new String((byte[]) entity, Charsets.UTF_8);
            } else if (entity instanceof StreamingOutput) {
                resultStr = RestHelper.streamingOutputToString((StreamingOutput) entity);
            } else {
                log.error("Could not handle search for {}:{}", repoKey, query);
                return Response.serverError().build();
            }
            // This XML element is how an empty array arrives in the XML format, so it is answered
            // as 200 with an empty list rather than being parsed.
            if (resultStr.contains("<nil-classes type=\"array\"/>")) {
                GenericEntity result = new GenericEntity<List<GemInfoForRest>>(
                        Lists.newArrayList()) {
                };
                return Response.status(Response.Status.OK).entity(result).type(mimeType).build();
            }
            List<GemInfoForRest> list = GemInfoForRestHelper.readAsList(resultStr, realFormat);
            log.debug("handleSearch found {} results for {}", list.size(), query);
            // Gem URIs in the results are rewritten against the incoming request URI, so clients
            // go back through this server rather than to the remote host.
            GemInfoForRestHelper.changeGemUri(list, requestUri);
            GenericEntity result = new GenericEntity<List<GemInfoForRest>>(list) {
            };
            // On success the remote's own status code is kept, with the parsed and rewritten list
            // as the body.
            return Response.status(response.getStatus()).entity(result).type(mimeType).build();
        } catch (Exception e) {
            log.error("Could not handle search for {}:{}", repoKey, query);
            log.debug("", e);
            return Response.serverError().build();
        }
    }

    /**
     * Read the query string and path and pass through to remote API
     */
    public Response handleRemoteApiCall(String repoKey, HttpServletRequest request, @Nullable String ... query) {
        // The repository must be remote, and it is cast to HttpRepo below, so the key must resolve
        // to an HTTP-backed remote.
        if (!typeHelper.isRemote(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }
        RemoteRepo repo = repositoryService.remoteRepositoryByKey(repoKey);
        // An offline remote gets 404 at once, so no HTTP request is made.
        if (repo.isOffline()) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Repo: " + repoKey + " is offline, cannot download dependencies({" + query + "})").build();
        }

        // With a limit of 3 the third token keeps the rest of the path, so
        // "/gems/myrepo/api/v1/dependencies" yields "api/v1/dependencies" as the call appended to
        // the remote URL; the path info needs at least three segments for split[2] to exist.
        String[] split = StringUtils.split(request.getPathInfo(), "/", 3);
        String apiCall = split[2];
        String uri = PathUtils.trimTrailingSlashes(repo.getUrl()) + "/" + apiCall;
        // Exactly one extra query value replaces the request's query string; no value, a null
        // array or several values fall back to the incoming query string.
        String queryString = (query != null && query.length == 1) ? query[0] : request.getQueryString();
        if (StringUtils.isNotBlank(queryString)) {
            uri += "?" + queryString;
        }
        log.debug("passing through query api request [ {} ]", uri);
        HttpGet get = new HttpGet(uri);
        return RestHelper.executeAndStream((HttpRepo) repo, get);
    }

    /**
     * Updates the index files for this remote repo
     */
    public Response handleUpdateIndex(String repoKey) {
        if (!typeHelper.isRemote(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }
        // Any failure while updating the index is reduced to a bare 500 with no body and nothing
        // logged here.
        try {
            remoteIndexHandler.updateIndex(repoKey);
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok().build();
    }

    /**
     * Recalculates the index of this remote repo
     */
    public Response handleReindex(String repoKey) {
        if (!typeHelper.isRemote(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }
        // Like handleUpdateIndex, a failed recalculation is answered as a bare 500 with no body.
        try {
            remoteIndexHandler.recalculateIndex(repoKey);
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok().build();
    }

    /**
     * Package-private so it can be called without the Response wrapping of handleInfo. It returns
     * null for an empty remote response and throws for an entity that is neither a byte array nor
     * a streaming output.
     */
    GemInfoForRest doHandleInfo(String repoKey, String gemName, String realFormat, String requestUri,
            HttpServletRequest request) throws IOException {
        Response response = handleRemoteApiCall(repoKey, request);
        if (RestHelper.responseIsEmpty(response)) {
            return null;
        }
        String body;

        Object entity = response.getEntity();
        if (entity instanceof byte[]) {
            body = new String((byte[]) entity, Charsets.UTF_8);
        } else if (entity instanceof StreamingOutput) {
            body = RestHelper.streamingOutputToString((StreamingOutput) entity);
        } else {
            log.error("Could not handle info for {}:{}", repoKey, gemName);
            throw new IllegalStateException("Could not handle info for " + repoKey + ":"
                    + gemName);
        }
        GemInfoForRest gemInfoForRest = GemInfoForRestHelper.read(body, realFormat);
        log.debug("handleInfo found {}", gemInfoForRest.getName());
        GemInfoForRestHelper.changeGemUri(gemInfoForRest, requestUri);
        return gemInfoForRest;
    }

    private boolean isAllDependenciesExistInCache(String[] dependencyGems, RemoteRepo remoteRepo) {
        // With no local cache repository there is nothing to read, so the caller always goes to
        // the remote.
        LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
        if(localCacheRepo == null){
            return false;
        }

        for (String dependency : dependencyGems) {
            // A name such as "../x" or "a/b" cannot be used as a single file under
            // ".dependencies", so it forces the remote path; saveDependencyToCache then skips that
            // name as well.
            if (!isSingleSegmentName(dependency)) {
                log.debug("Dependency name '{}' is not a single path segment, fetching dependencies from remote",
                        dependency);
                return false;
            }
            DownloadRequestContext dependencyContext = getDownloadRequestContext(
                    RepoPathFactory.create(remoteRepo.getKey(), ".dependencies" + PATH_DELIMITER + dependency));
            RepoResource info = localCacheRepo.getInfo(dependencyContext);
            // Each gem is looked up as ".dependencies/<gem>" through a request with redirects
            // disabled; an entry that is missing or past its expiry makes the whole list go back
            // to the remote.
            if (!info.isFound() || info.isExpired()) {
                if (log.isDebugEnabled()) {
                    log.debug("Dependency metadata {} not exists/expired in cache, Downloading all dependencies" +
                                    "(overwriting existing ones) {} from remote",
                            info.getRepoPath(), Arrays.toString(dependencyGems));
                }
                return false;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("All dependencies exists in cache({})", Arrays.toString(dependencyGems));
        }
        return true;
    }

    private Response buildDependencyResponse(String[] dependencyGems, RemoteRepo remoteRepo) {
        // Keyed by name, version and platform tuple, so an entry that occurs in more than one
        // gem's cached list appears once, in first-seen order.
        Map<NameVersionPlatformTuple, Object> resultsByTuple = new LinkedHashMap<>();

        for (String dependency : dependencyGems) {
            RepoPath repoPath = new RepoPathImpl(remoteRepo.getKey(), ".dependencies" + PATH_DELIMITER + dependency);
            DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoPath);
            // Resource info is fetched again here because the stream handle needs it; the check in
            // isAllDependenciesExistInCache only produced a yes or no.
            RepoResource remoteRepoResource = getRemoteRepoResource(remoteRepo, repoPath);
            try (ResourceStreamHandle resourceStreamHandle = remoteRepo.getResourceStreamHandle(downloadRequestContext,
                    remoteRepoResource);
                 InputStream resourceStream = resourceStreamHandle.getInputStream()) {
                // Each cached file holds a marshalled Ruby array of hashes, as written by
                // saveDependencyToCache; every element is cast to RubyHash to read its tuple.
                RubyArray rubyArray = (RubyArray) rubyHelper.unmarshal(resourceStream);
                for (Object o : rubyArray) {
                    NameVersionPlatformTuple tuple = MetadataTransformHelper.rubyHashToNvpTuple((RubyHash) o);
                    if (!tuple.name.equals(ARTIFACTORY_MISSING_GEM_MARKER_FILE)) {
                        resultsByTuple.put(tuple, o);
                    }
                }
            } catch (IOException | RepoRejectException e) {
                log.error("Unable to build dependency response for {} , RepoKey:{}, Due to:{}",
                        Arrays.toString(dependencyGems), remoteRepo.getKey(), e.getMessage());
                log.debug("", e);
                // One unreadable or rejected gem file aborts the whole answer with a 500 whose
                // body is the exception message.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(e.getMessage()).build();
            }
        }

        RubyArray finalResult = RubyArray.newArray(rubyHelper.getRuntime());
        resultsByTuple.forEach((key, value) -> finalResult.add(value));

        // The merged array is marshalled only when the response body is written, straight into the
        // output sink.
        StreamingOutput streamingOutput = sink -> rubyHelper.marshal(finalResult, sink);

        return Response.ok().entity(streamingOutput).build();
    }

    /**
     * Downloads the dependencies metadata of the requested gems from the remote (splitting the request when the
     * remote fails to answer it), adds a marker entry for every requested gem the remote returned nothing for,
     * and saves (or overrides) the metadata of each gem in the cache under ".dependencies/{gem name}".
     *
     * @return streamed response of downloaded dependencies
     */
    private Response downloadAllDependencies(HttpServletRequest request, @NonNull String gems, String repoKey) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        // Checked again here because this path is reached from the caching branch of
        // handleDependencies, which does not go through handleRemoteApiCall.
        if (remoteRepo.isOffline()) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity("Repo: " + repoKey + " is offline, cannot download dependencies({" + gems + "})").build();
        }
        // The gems go into the URL as the "gems" parameter, replacing the request's own query
        // string.
        String remoteUri = buildRemoteUri(request.getPathInfo(), remoteRepo.getUrl(), gems);

        try {
            Response response = downloadDependenciesFromRemote((HttpRepo) remoteRepo, remoteUri);

            Map<String, List<Object>> rubyDependencyByName;
            // 422 (Unprocessable Entity) or 502 (Bad Gateway) from the remote are taken as a
            // request it could not answer in one go, so the list is retried in halves.
            if (dependenciesLoadError(response)) {
                int gemsNumberOfSplitIterations = ConstantValues.gemsNumberOfSplitIterations.getInt();
                String[] dependencyGems = gems.split(",");
                rubyDependencyByName = splitDownloadDependencies(
                        gems, request.getPathInfo(), remoteRepo, dependencyGems, 0, gemsNumberOfSplitIterations);
            } else {
                RubyArray rubyArray = unmarshalDependencies(response);
                rubyDependencyByName = rubyArrayToDependencyByName(rubyArray);
            }

            // Markers are computed against the names the remote did return, so only gems absent
            // from the answer get one.
            Map<String, List<Object>> dependenciesForNonExistingPackages = createNonExistingDependencies(gems, rubyDependencyByName.keySet());
            // Markers are cached but their array is discarded, so they never reach this response;
            // they only let the next request find every gem in the cache.
            createAndSaveDependencies(dependenciesForNonExistingPackages, repoKey);
            // The streamed answer is built from the real entries only, in the order of the map
            // passed in.
            RubyArray finalResult = createAndSaveDependencies(rubyDependencyByName, repoKey);

            StreamingOutput streamingOutput = sink -> rubyHelper.marshal(finalResult, sink);
            return Response.ok().entity(streamingOutput).build();
        } catch (GemsDependenciesException e) {
            log.error("Error during building dependencies response due to {}", e.getMessage());
            // GemsDependenciesException comes from running out of split iterations, and it is
            // reported as 502 to show the remote did not answer.
            return Response.status(Response.Status.BAD_GATEWAY).build();
        } catch (IOException | RaiseException e) {
            log.error("Error during building dependencies response due to {}", e.getMessage());
            log.debug("", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Recursive method that splits the gems of a request in half and requests each half from the remote
     *
     * @param remoteRepo Remote repo
     * @param retryNumber - Number of times this method has been called, increased by 1 on every split until it
     *                    reaches gemsNumberOfSplitIterations, then we give up
     */
    Map<String, List<Object>> splitDownloadDependencies(
            final String originalDependencies, String pathInfo, RemoteRepo remoteRepo, String[] dependencyGems,
            int retryNumber, final int gemsNumberOfSplitIterations) throws IOException {
        // With a limit of 2 and eight gems, retry 0 requests 4+4; if either half fails, retry 1
        // requests 2+2 for each half; another failure reaches retry 2 and throws. A limit of 0
        // throws before any request is made.
        if (retryNumber == gemsNumberOfSplitIterations) {
            throw new GemsDependenciesException("Failed to fetch dependencies of " + originalDependencies);
        }
        log.debug("Splitting dependencies from a request, retry number {}", retryNumber + 1);
        String[] firstHalfDependencies = ArrayUtils.getFirstHalfOfArray(dependencyGems);
        String[] secondHalfDependencies = ArrayUtils.getSecondHaltOfArray(dependencyGems);
        String remoteUriFirst = buildRemoteUri(pathInfo, remoteRepo.getUrl(), String.join(",", firstHalfDependencies));
        String remoteUriSecond = buildRemoteUri(pathInfo, remoteRepo.getUrl(), String.join(",", secondHalfDependencies));
        // The two halves are requested one after the other, not in parallel.
        Response firstResponse = downloadDependenciesFromRemote((HttpRepo) remoteRepo, remoteUriFirst);
        Response secondResponse = downloadDependenciesFromRemote((HttpRepo) remoteRepo, remoteUriSecond);

        // If either half fails, both halves are split again and requested anew, including the half
        // whose request had just succeeded.
        if (dependenciesLoadError(firstResponse) || dependenciesLoadError(secondResponse)) {
            log.debug("Failed to fetch dependencies after Splitting on retry number {}", retryNumber + 1);
            return splitAndMerge(originalDependencies, pathInfo, remoteRepo, retryNumber + 1, gemsNumberOfSplitIterations, firstHalfDependencies, secondHalfDependencies);
        }
        log.debug("Fetching dependencies after Splitting on retry number {} was succeed", retryNumber + 1);
        return unMarshalAndMerge(firstResponse, secondResponse);
    }

    private boolean dependenciesLoadError(Response response) {
        // Only these two codes trigger splitting; any other status, including 404, is passed on to
        // unmarshalling.
        return response.getStatus() == 422 || response.getStatus() == 502;
    }

    private Map<String, List<Object>> splitAndMerge(
            final String originalDependencies, String pathInfo, RemoteRepo remoteRepo, int retryNumber, int gemsNumberOfSplitIterations,
            String[] firstHalfDependencies, String[] secondHalfDependencies) throws IOException {
        // The same retry number is passed to both halves, so each branch of the recursion may
        // split up to the same depth.
        Map<String, List<Object>> rubyDependencyByNameFirst =
                splitDownloadDependencies(originalDependencies, pathInfo, remoteRepo, firstHalfDependencies, retryNumber, gemsNumberOfSplitIterations);
        Map<String, List<Object>> rubyDependencyByNameSecond =
                splitDownloadDependencies(originalDependencies, pathInfo, remoteRepo, secondHalfDependencies, retryNumber, gemsNumberOfSplitIterations);

        // When both maps hold the same gem name, the entry of the first map is kept. A
        // name repeated in the request can land in both halves. The merged map is a HashMap, so
        // the order in which the remote returned the gems is not kept.
        return Stream.concat(
                StreamSupportUtils.stream(rubyDependencyByNameFirst.entrySet()), StreamSupportUtils.stream(rubyDependencyByNameSecond.entrySet()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
    }

    /**
     * Both bodies are unmarshalled first, then grouped by gem name, then merged, keeping the first
     * half's entry when a name is in both.
     */
    private Map<String, List<Object>> unMarshalAndMerge(Response firstResponse, Response secondResponse) throws IOException {
        RubyArray rubyArrayA = unmarshalDependencies(firstResponse);
        RubyArray rubyArrayB = unmarshalDependencies(secondResponse);
        Map<String, List<Object>> rubyDependencyByNameFirst = rubyArrayToDependencyByName(rubyArrayA);
        Map<String, List<Object>> rubyDependencyByNameSecond = rubyArrayToDependencyByName(rubyArrayB);

        return Stream.concat(
                StreamSupportUtils.stream(rubyDependencyByNameFirst.entrySet()), StreamSupportUtils.stream(rubyDependencyByNameSecond.entrySet()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));

    }

    private RubyArray unmarshalDependencies(Response response) throws IOException {
        long startTime = System.currentTimeMillis();
        // The entity is cast to a byte array, so this expects a response whose body was buffered
        // rather than streamed; any other entity fails the cast.
        RubyArray unmarshalled = (RubyArray) rubyHelper.unmarshal(new ByteArrayInputStream((byte[]) response.getEntity()));
        log.debug("Finished unmarshal dependencies to RubyArray, took:{} ms", System.currentTimeMillis() - startTime);
        return unmarshalled;
    }

    /**
     * Thin wrapper that only adds timing to the debug log; all status handling is left to callers.
     */
    private Response downloadDependenciesFromRemote(HttpRepo remoteRepo, String remoteUri) {
        long startTime = System.currentTimeMillis();
        Response response = RestHelper.executeAndStream(remoteRepo, new HttpGet(remoteUri));
        log.debug("Download:{} finished, Time took:{} ms", remoteUri, System.currentTimeMillis() - startTime);
        return response;
    }

    /**
     * Creates a marker entry for every requested gem that has no dependencies metadata among the existing ones.
     *
     * @param gems                 The gems in the request url
     * @param existingDependencies Existing dependencies(existing packages)
     * @return Map of dependencies for non existing packages
     */
    private Map<String, List<Object>> createNonExistingDependencies(String gems, Set<String> existingDependencies) {
        // A gem repeated in the request that the remote did not return gets one marker per
        // repetition in its list, since the putIfAbsent call only creates the list on first sight.
        Map<String, List<Object>> nonExistingPackages = new HashMap<>();
        String[] requestedDependencies = gems.split(",");

        for (String requestedDependency : requestedDependencies) {
            if (!existingDependencies.contains(requestedDependency)) {
                // The marker hash holds only a name key, which is enough for rubyHashToNvpTuple to
                // read its name in buildDependencyResponse.
                RubyHash rubyObj = new RubyHash(rubyHelper.getRuntime());
                rubyObj.put("name", ARTIFACTORY_MISSING_GEM_MARKER_FILE);
                nonExistingPackages.putIfAbsent(requestedDependency, new ArrayList<>());
                nonExistingPackages.get(requestedDependency).add(rubyObj);
                log.debug("Created dependency for non existing package:{}", requestedDependency);
            }
        }
        return nonExistingPackages;
    }

    private RubyArray createAndSaveDependencies(Map<String, List<Object>> rubyDependencyByName, String repoKey) {
        long startTime = System.currentTimeMillis();
        RubyArray finalResult = RubyArray.newArray(rubyHelper.getRuntime());
        // Each gem's list is written to the cache before being added to the result, so a failed
        // save is logged but the entries still reach the client.
        rubyDependencyByName.forEach((key, dependencyList) -> {
            saveDependencyToCache(repoKey, key, dependencyList);
            finalResult.addAll(dependencyList);
        });
        log.debug("Finished writing {} dependencies to cache, Took:{} ms", rubyDependencyByName.size(), System.currentTimeMillis() - startTime);
        return finalResult;
    }

    private Map<String, List<Object>> rubyArrayToDependencyByName(RubyArray rubyArray) {
        // Insertion order keeps gems in the order the remote returned them, and each gem's entries
        // keep their relative order.
        Map<String, List<Object>> rubyDependencyByName = new LinkedHashMap<>();
        for (Object o : rubyArray) {
            NameVersionPlatformTuple tuple = MetadataTransformHelper.rubyHashToNvpTuple((RubyHash) o);
            rubyDependencyByName.putIfAbsent(tuple.name, new ArrayList<>());
            rubyDependencyByName.get(tuple.name).add(o);
        }
        return rubyDependencyByName;
    }

    private void saveDependencyToCache(String repoKey, String dependencyName, List<Object> nameVersionPlatformTuples) {
        // The name becomes the file name under ".dependencies", so a name with a slash, a
        // backslash, "." or ".." is not saved at all.
        if (!isSingleSegmentName(dependencyName)) {
            log.warn("couldn't save dependency: {} to cache, name is not a single path segment", dependencyName);
            return;
        }
        RubyArray dependencyKeyResult = RubyArray.newArray(rubyHelper.getRuntime());
        dependencyKeyResult.addAll(nameVersionPlatformTuples);
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        try {
            // The list is marshalled into memory first and saved as one stream, so the cache file
            // always holds a complete Ruby array.
            rubyHelper.marshal(dependencyKeyResult, sink);
            ByteArrayInputStream inStream = new ByteArrayInputStream(sink.toByteArray());
            // Saving through the repository service replaces an existing entry, which is how
            // expired metadata gets refreshed.
            repositoryService.saveFileInternal(new RepoPathImpl(repoKey, ".dependencies/" + dependencyName), inStream);
        } catch (IOException | RepoRejectException e) {
            log.error("couldn't save dependency: {} to cache, Due to:{}", dependencyName, e.getMessage());
            log.debug("", e);
        }
    }

    private static boolean isSingleSegmentName(String name) {
        // Accepts a name like "rails" and rejects null, "a/b", "a\b", "." and "..", so the name
        // stays one path segment under ".dependencies".
        return name != null && !name.contains("/") && !name.contains("\\")
                && !".".equals(name) && !"..".equals(name);
    }

    private String buildRemoteUri(String pathInfo, String repoRemoteUrl, String gems) {
        // Uses the same third-token rule as handleRemoteApiCall, for example "api/v1/dependencies"
        // from "/gems/myrepo/api/v1/dependencies", then appends the gem list as the only query
        // parameter.
        String[] split = StringUtils.split(pathInfo, "/", 3);
        String apiCall = split[2];
        return PathUtils.trimTrailingSlashes(repoRemoteUrl) + "/" + apiCall + "?gems=" + gems;
    }

    private DownloadRequestContext getDownloadRequestContext(RepoPath repoDataRepoPath) {
        // Redirects are disabled on these internal lookups so that cache and remote info calls
        // resolve the path itself.
        InternalArtifactoryRequest internalArtifactoryRequest =
                InternalRequestFactory.createInternalRequestDisableRedirect(repoDataRepoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    private RepoResource getRemoteRepoResource(RemoteRepo remoteRepo, RepoPath artifactRepoPath) {
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(artifactRepoPath);
        return remoteRepo.getInfo(downloadRequestContext);
    }


    public Response getVersions(String repoKey, HttpServletRequest originalRequest) {
        return getRemoteFile(repoKey, "versions", originalRequest);
    }

    public Response getVersions(String repoKey, InternalArtifactoryRequest req) {
        // This overload uses the caller's internal request as given, so no conditional or range
        // headers are copied from a servlet request.
        return getRemoteFile(repoKey, "versions", new JerseyArtifactoryResponse(), req);
    }

    public Response getPackageInfo(String repoKey, String packageName, HttpServletRequest originalRequest) {
        return getRemoteFile(repoKey, "info/" + packageName, originalRequest);
    }

    public Response getPackageInfo(String repoKey, String packageName, InternalArtifactoryRequest req) {
        return getRemoteFile(repoKey, "info/" + packageName, new JerseyArtifactoryResponse(), req);
    }

    private Response getRemoteFile(String repoKey, String path, HttpServletRequest originalRequest) {
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        InternalArtifactoryRequest req = createInternalRequest(repoKey, path, originalRequest);
        return getRemoteFile(repoKey, path, res, req);
    }

    private Response getRemoteFile(String repoKey, String path, JerseyArtifactoryResponse res, InternalArtifactoryRequest req) {
        try {
            downloadService.process(req, res);
            // The ETag is set only for a successful status, so 304 and error responses keep
            // whatever headers the download produced.
            if (HttpUtils.isSuccessfulResponseCode(res.getStatus())) {
                setEtagFromCachedResource(repoKey, path, res);
            }
            return res.build();
        } catch (RestException e) {
            // A RestException keeps its own status code and message; every other failure goes to
            // the shared server-error response of the local handler.
            return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
        } catch (Exception e) {
            return GemsLocalRequestHandler.serverErrorResponse(repoKey, path, e);
        }
    }

    private InternalArtifactoryRequest createInternalRequest(String repoKey, String path,
            HttpServletRequest originalReq) {
        HttpRepo remoteRepo = (HttpRepo) repositoryService.remoteRepositoryByKey(repoKey);
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        InternalArtifactoryRequest req = new InternalArtifactoryRequest(repoPath, true);
        // Points the download at the same relative path under the remote's URL, so "info/rack" is
        // fetched from "<remote url>/info/rack".
        req.setAlternativeRemoteDownloadUrl(remoteRepo.getUrl() + "/" + path);
        // The If-None-Match and If-Modified-Since headers are copied so the client's conditional
        // request still applies.
        HeadersUtils.addHeadersToRequest(originalReq, req, "If-None-Match", "If-Modified-Since");
        // A range header is added only for the "versions" file; the "info" files are always
        // fetched whole.
        if ("versions".equals(path)) {
            HeadersUtils.addRangeHeaderIfPossible(originalReq, req, repoKey, gemsService);
        }
        return req;
    }

    private void setEtagFromCachedResource(String repoKey, String pathToFile, JerseyArtifactoryResponse res) {
        // The cache repository key is taken to be the remote key plus "-cache", and the ETag is
        // the MD5 of the cached file, set only when that file exists.
        RepoPathImpl cachedRepoPath = new RepoPathImpl(repoKey + "-cache", pathToFile);
        if (repositoryService.exists(cachedRepoPath)) {
            FileInfo fileInfo = repositoryService.getFileInfo(cachedRepoPath);
            HeadersUtils.setEtag(res, fileInfo.getChecksumsInfo().getMd5());
        }
    }


}
