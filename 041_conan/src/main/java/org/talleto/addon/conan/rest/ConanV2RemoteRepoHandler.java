/*
 * Serves Conan v2 REST reads for a remote repository by turning each request into a URL on the
 * upstream server and reading the reply through the repository service or the download service.
 * Deploy and remove calls are rejected with a bad-request error. When the work context holds the
 * delegate-to-cache parameter, searches, file lists and latest revisions are answered instead by a
 * local handler bound to the cache repository key. Remote URLs are built from the remote base URL,
 * "v2/conans", the package reference and revision or package segments, then query-encoded. Most
 * read failures are logged and become null, empty maps or empty revision lists; only a missing
 * read permission and a 404 on package search are thrown.
 */
package org.talleto.addon.conan.rest;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.annotations.VisibleForTesting;

import javax.annotation.Nullable;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.request.ArtifactoryHeaders;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.request.JerseyArtifactoryResponse;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.RestException;
import org.talleto.util.BasicHttpUtils;
import org.talleto.util.StreamUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.ArgUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.conan.common.ConanPaths;
import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.rest.conans.SearchResultsPackageMetadata;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.model.ConanRevisionsList;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2LocalRepoHandler;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2RepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;
import org.jalrenor.repomd.v2.RepoService;
import org.jalrenor.repomd.v2.RepoWorkContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only handler for one remote repository, fixed by the work context given at construction.
 * Every remote call uses the context's repo key, both for the cache path and for the remote URL
 * lookup.
 */
public class ConanV2RemoteRepoHandler implements ConanV2RepoHandler {
    private static final Logger log = LoggerFactory.getLogger(ConanV2RemoteRepoHandler.class);
    /**
     * Shared message for the three remove operations, which all refuse in the same way.
     */
    private static final String CANNOT_REMOVE_FROM_A_REMOTE_REPOSITORY = "Cannot remove from a remote repository";
    private final RepoService repoService;
    private final RepoWorkContext context;
    /**
     * Headers of the incoming request. They are copied into download requests and handed to any
     * local cache handler this class creates.
     */
    private final HttpHeaders httpHeaders;
    /**
     * Resolved from the application context rather than injected, so a handler can only be built
     * once that context is available.
     */
    private final DownloadService downloadService;

    public ConanV2RemoteRepoHandler(@NonNull RepoWorkContext context, @NonNull RepoService repoService, HttpHeaders httpHeaders) {
        this.repoService = repoService;
        this.context = context;
        this.httpHeaders = httpHeaders;
        downloadService = ContextHelper.get().beanForType(DownloadService.class);
    }

    @Nullable
    @Override
    public ConanFileList getPackageFileList(ConanPackageModel packageModel) {
        return getPackageFileListFromRemote(packageModel);
    }

    @Override
    public Response getPackageFile(ConanPackageModel packageModel) {
        // The package path names where the file lives in the repository, and the URL names where
        // it is fetched on the remote. Both come from the same model, so they refer to the same
        // file and revision.
        String packagePath = ConanPaths.getPackageFullPath(packageModel);
        String alternateUrl = getRemoteRepoPackageFileUrl(packageModel);
        return downloadFile(packagePath, alternateUrl);
    }

    @Override
    public Response uploadPackageFile(ConanPackageModel packageModel, InputStream stream) {
        throw new BadRequestException("Cannot deploy to a remote repository");
    }

    @Nullable
    @Override
    public ConanFileList getRecipeFileList(ConanPackageModel packageModel) {
        return getRecipeFileListFromRemote(packageModel);
    }

    @Override
    public Response getRecipeFile(ConanPackageModel packageModel) {
        String recipePath = ConanPaths.getExportFullPath(packageModel);
        // Same pairing as for package files, but at recipe level: there is no package id or
        // package revision segment.
        String alternateUrl = getRemoteRepoRecipeFileUrl(packageModel);
        return downloadFile(recipePath, alternateUrl);
    }

    @Override
    public Response isFileExists(ConanPackageModel packageModel, boolean isRecipe) {
        // One flag picks both the storage path and the remote URL, so the existence check never
        // mixes a recipe path with a package URL.
        String artifactPath = isRecipe ? ConanPaths.getExportFullPath(packageModel) : ConanPaths.getPackageFullPath(packageModel);
        String url = isRecipe ? getRemoteRepoRecipeFileUrl(packageModel) : getRemoteRepoPackageFileUrl(packageModel);
        return repoService.existsRemote(context.getRepoKey(), artifactPath, url);
    }

    @Override
    public Response uploadRecipeFile(ConanPackageModel packageModel, InputStream stream) {
        throw new BadRequestException("Cannot deploy to a remote repository");
    }

    @Override
    public Response removeRecipe(ConanPackageModel packageModel) {
        throw new BadRequestException(CANNOT_REMOVE_FROM_A_REMOTE_REPOSITORY);
    }

    @Override
    public Response removePackage(ConanPackageModel packageModel) {
        throw new BadRequestException(CANNOT_REMOVE_FROM_A_REMOTE_REPOSITORY);
    }

    @Override
    public Response removeAllPackages(ConanPackageModel packageModel) {
        throw new BadRequestException(CANNOT_REMOVE_FROM_A_REMOTE_REPOSITORY);
    }

    @Override
    public Map<String, Set<String>> search(String query) {
        // The query goes into the URL, and is also passed on so the cache handler can run it when
        // delegation applies.
        String searchUrl = getRemoteSearchUrl(query);
        return getSearchResultsFromRemote(searchUrl, query);
    }

    @Override
    public Map<String, SearchResultsPackageMetadata> searchPackages(ConanPackageModel packageModel, String query) {
        String url = getRemotePackageSearchUrl(packageModel, query);
        return getPackageSearchResultsFromRemote(url, query, packageModel);
    }

    @Override
    public ConanRevisionsList getRevisions(ConanPackageModel packageModel) {
        // true selects the recipe revision index. The package variant below passes false and reads
        // the index under the recipe revision's package folder.
        return getRevisionsFromRemote(true, packageModel);
    }

    @Override
    public ConanRevisionsList getPackageRevisions(ConanPackageModel packageModel) {
        return getRevisionsFromRemote(false, packageModel);
    }

    @Nullable
    @Override
    public ConanRevision getRecipeLatestRevision(ConanPackageModel packageModel) {
        return getLatestRevisionFromRemote(packageModel, true);
    }

    @Nullable
    @Override
    public ConanRevision getPackageLatestRevision(ConanPackageModel packageModel) {
        return getLatestRevisionFromRemote(packageModel, false);
    }

    @NonNull
    @Override
    public RepoWorkContext getContext() {
        return context;
    }

    @VisibleForTesting
    @NonNull
    Map<String, Set<String>> getSearchResultsFromRemote(String searchUrl, String query) {
        // Fallback result with the same shape as a remote reply: one "results" key mapped to an
        // empty set. It is returned for any non-2xx reply or any exception.
        Map<String, Set<String>> emptyResultMap = new HashMap<>();
        emptyResultMap.put("results", Collections.emptySet());

        // Permission is checked on the repository root, and before delegation, so cached results
        // are gated by the remote repo's read right too.
        if (!repoService.permissionHandler().canRead(context.getRepoKey(), "")) {
            log.debug("No permission to read from repo {}", context.getRepoKey());
            throw new RestException(HttpStatus.SC_FORBIDDEN, "Read permission is missing");
        }

        // With delegation, the remote is never contacted and the cache repository answers the
        // search.
        if (context.containsParam("DELEGATE_TO_CACHE_PARAM")) {
            log.debug("Fetching search results from '{}' by remote cache", context.getRepoKey());
            return getLocalRepoHandler().search(query);
        }

        try {
            // The nested try closes the HTTP response. The outer catch also gets errors thrown
            // while executing, parsing or closing, so none of them reach the caller.
            try (CloseableHttpResponse response = repoService.executeGet(context.getRepoKey(), searchUrl)) {
                if (BasicHttpUtils.isSuccessfulResponseCode(response.getStatusLine().getStatusCode())) {
                    InputStream stream = response.getEntity().getContent();
                    // The anonymous TypeReference keeps the generic type, so Jackson builds a map
                    // of strings to string sets rather than raw maps.
                    return JacksonReader.streamAsValueTypeReference(stream, new TypeReference<Map<String, Set<String>>>() {
                    });
                }
                // A non-2xx status only logs, then falls through to the empty result.
                log.error("Unable to fetch search result from '{}': {}", searchUrl, response.getStatusLine());
            }
        } catch (Exception e) {
            log.error("Unable to fetch search results for '{}': '{}'", context.getRepoKey(), e.getMessage());
            log.debug("Unable to fetch search results: {}", e.getMessage(), e);
        }
        return emptyResultMap;
    }

    @NonNull
    private Map<String, SearchResultsPackageMetadata> getPackageSearchResultsFromRemote(String searchUrl, String query, ConanPackageModel packageModel) {
        if (!repoService.permissionHandler().canRead(context.getRepoKey(), "")) {
            log.debug("No permission to read from repo {}", context.getRepoKey());
            throw new RestException(HttpStatus.SC_FORBIDDEN, "Read permission is missing");
        }

        if (context.containsParam("DELEGATE_TO_CACHE_PARAM")) {
            log.debug("Fetching search results from '{}' by remote cache", context.getRepoKey());
            return getLocalRepoHandler().searchPackages(packageModel, query);
        }
        // The status starts at 0 and is set only once a reply arrives. If the request throws
        // before that, the 404 branch below cannot fire and an empty map is returned.
        int statusCode = 0;
        try {
            try (CloseableHttpResponse response = repoService.executeGet(context.getRepoKey(), searchUrl)) {
                statusCode = response.getStatusLine().getStatusCode();
                if (BasicHttpUtils.isSuccessfulResponseCode(statusCode)) {
                    InputStream stream = response.getEntity().getContent();
                    return JacksonReader.streamAsValueTypeReference(stream, new TypeReference<Map<String, SearchResultsPackageMetadata>>() {
                    });
                }
                log.error("Unable to fetch package search result from '{}': {}", searchUrl, response.getStatusLine());
            }
        } catch (Exception e) {
            log.error("Unable to fetch package search results for '{}': '{}'", context.getRepoKey(), e.getMessage());
            log.debug("Unable to fetch package search results: {}", e.getMessage(), e);
        }
        // Only a 404 becomes an error for the caller. For example, 404 logs an error and then
        // throws not-found for the model, while 500 or a connection failure returns an empty map.
        if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw ConanUtils.createNotFoundException(packageModel);
        }
        return Collections.emptyMap();
    }

    @Nullable
    private ConanRevision getLatestRevisionFromRemote(ConanPackageModel packageModel, boolean isRecipe) {
        getRevisionsFromRemote(isRecipe, packageModel);
        if (context.containsParam("DELEGATE_TO_CACHE_PARAM")) {
            log.debug("Fetching latest revision from '{}' by remote cache", context.getRepoKey());
            return getLatestRevisionFromCache(packageModel, isRecipe);
        }

        String revisionUrl = getLatestRevisionUrl(packageModel, isRecipe);
        // Storage path of the cached "latest" entry, recipe-level or under the recipe revision's
        // package folder. readRemote uses it together with the remote URL below.
        String indexFolderPath = isRecipe ? ConanPaths.getRecipeLatestPath(packageModel) : ConanPaths.getPackageLatestPathByRecipeRevision(packageModel);
        try (InputStream stream = repoService.readRemote(context.getRepoKey(), indexFolderPath, revisionUrl)
        ) {
            // A null stream means nothing could be read for that path and URL. This is logged at
            // debug level only and ends in a null revision.
            if (Objects.nonNull(stream)) {
                return JacksonReader.streamAsClass(stream, ConanRevision.class);
            }
            log.debug("Unable to fetch latest revision from '{}'", revisionUrl);
        } catch (Exception e) {
            log.error("Unable to fetch latest revision for '{}': '{}'", context.getRepoKey(), e.getMessage());
            log.debug("Unable to fetch latest revision: {}", e.getMessage(), e);
        }
        // Null is returned both when the stream was missing and when reading or parsing failed.
        return null;
    }

    /**
     * Delegation target that mirrors the remote logic: the same flag chooses the recipe or package
     * latest-revision lookup on the cache handler.
     */
    private ConanRevision getLatestRevisionFromCache(ConanPackageModel packageModel, boolean isRecipe) {
        ConanV2LocalRepoHandler localRepoHandler = getLocalRepoHandler();
        return isRecipe ? localRepoHandler.getRecipeLatestRevision(packageModel) : localRepoHandler.getPackageLatestRevision(packageModel);
    }

    /**
     * Builds an internal GET request for the repository path with redirects enabled. It copies the
     * curation headers from the incoming request and sets the Conan REST URL as the alternative
     * remote download URL. An IOException from processing is only logged. The response is then
     * built from whatever state the response object holds at that point.
     */
    Response downloadFile(String path, String alternativeDownload) {
        RepoPath artifactPath = RepoPathFactory.create(context.getRepoKey(), path);
        InternalArtifactoryRequest artifactoryRequest = InternalRequestFactory.createInternalRequestEnableRedirect(artifactPath, "GET");
        addRequiredHeaders(artifactoryRequest, Arrays.asList(ArtifactoryHeaders.CURATION_HEADERS));

        artifactoryRequest.setAlternativeRemoteDownloadUrl(alternativeDownload);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            downloadService.process(artifactoryRequest, res);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        // Always builds a response, even after an IOException.
        return res.build();
    }

    @NonNull
    private ConanRevisionsList getRevisionsFromRemote(boolean isRecipe, ConanPackageModel packageModel) {
        // Recipe revisions are indexed under the recipe folder. Package revisions are indexed
        // under the package folder of a given recipe revision, so the model needs its recipe
        // revision for the package case.
        String indexFolderPath = isRecipe ? ConanPaths.getRecipePath(packageModel) : ConanPaths.getPackagePathByRecipeRevision(packageModel);
        // A blank folder would produce a bare "/index.json" path, so it is rejected before any
        // remote read.
        ArgUtils.requireNonBlank(indexFolderPath, "Index folder path cannot be blank.");
        ConanRevisionsList conanRevisionsList = getRevisionsModelFromRemote(indexFolderPath, packageModel, isRecipe);
        if (conanRevisionsList != null) {
            log.debug("Revisions list was successfully read from index file");
            log.trace("Revisions list contains {} revisions", conanRevisionsList.getRevisions().size());
            return conanRevisionsList;
        }
        if (log.isDebugEnabled()) {
            log.debug("Couldn't find revisions for '{}', index is either missing, empty or failed to read.", packageModel.toRecipeCoordinatesString());
        }
        // Never returns null. A missing, empty or unreadable index gives an empty list built for
        // the same model and kind.
        return ConanUtils.createEmptyRevisionsList(packageModel, isRecipe);
    }

    @Nullable
    private ConanRevisionsList getRevisionsModelFromRemote(String indexFolderPath, ConanPackageModel packageModel, boolean isRecipe) {
        // For example, folder "lib/1.0/_/_/abc" becomes "lib/1.0/_/_/abc/index.json". That path is
        // where the index is kept, while the URL below is what the remote is asked.
        String fullIndexPath = String.join("/", indexFolderPath, "index.json");
        String url = getRemoteRepoRevisionUrl(packageModel, isRecipe);
        // Declared outside the try so the finally block can close it on every path, including
        // after a successful parse.
        InputStream stream = null;
        try {
            stream = repoService.readRemote(context.getRepoKey(), fullIndexPath, url);
            if (stream == null) {
                return null;
            }
            // The shared JSON mapper reads the whole stream before finally closes it.
            return JsonUtils.getInstance().readValue(stream, ConanRevisionsList.class);
        } catch (Exception e) {
            log.error("Couldn't read index file in remote repository {} : {}",
                    context.getRepoKey(), e.getMessage());
            log.debug("Couldn't read index file in remote repository {}", context.getRepoKey(), e);
        } finally {
            StreamUtils.close(stream);
        }
        return null;
    }

    @Nullable
    private ConanFileList getPackageFileListFromRemote(ConanPackageModel packageModel) {
        String fileListUrl = getRemoteRepoPackageFileListUrl(packageModel);
        return getFileListFromRemote(packageModel, fileListUrl, false);
    }

    @Nullable
    private ConanFileList getRecipeFileListFromRemote(ConanPackageModel packageModel) {
        String fileListUrl = getRemoteRepoRecipeFileListUrl(packageModel);
        return getFileListFromRemote(packageModel, fileListUrl, true);
    }

    @Nullable
    private ConanFileList getFileListFromRemote(ConanPackageModel packageModel, String fileListUrl, boolean isRecipe) {
        // Delegation is checked before any path or URL is computed, so in cache mode the remote is
        // not contacted.
        if (context.containsParam("DELEGATE_TO_CACHE_PARAM")) {
            log.debug("Fetching file list from '{}' by remote cache", context.getRepoKey());
            return getFileListFromCache(packageModel, isRecipe);
        }
        // The storage path for the file listing follows the same recipe-versus-package choice as
        // the URL passed in. Keep the two in step when changing either.
        String path = isRecipe ? ConanPaths.getFilesPathForRecipe(packageModel) : ConanPaths.getFilesPath(packageModel);
        try (InputStream stream = repoService.readRemote(context.getRepoKey(), path, fileListUrl)) {
            if (Objects.nonNull(stream)) {
                return JsonUtils.getInstance().readValue(stream, ConanFileList.class);
            }
            log.debug("Unable to fetch file list from '{}'", fileListUrl);
        } catch (Exception e) {
            log.error("Unable to fetch file list for '{}': '{}'", context.getRepoKey(), e.getMessage());
            log.debug("Unable to fetch file list: {}", e.getMessage(), e);
        }
        return null;
    }

    private ConanFileList getFileListFromCache(ConanPackageModel packageModel, boolean isRecipe) {
        ConanV2LocalRepoHandler localRepoHandler = getLocalRepoHandler();
        return isRecipe ? localRepoHandler.getRecipeFileList(packageModel) : localRepoHandler.getPackageFileList(packageModel);
    }

    /**
     * A new cache handler is built on every call, from a copy of the context whose repo key is the
     * cache key. The same request headers are reused.
     */
    private ConanV2LocalRepoHandler getLocalRepoHandler() {
        String cacheRepoKey = (String) context.getParam("LOCAL_CACHE_REPO_KEY_PARAM");
        // Delegation without a cache key is treated as a broken context and fails hard, rather
        // than falling back to the remote.
        if (cacheRepoKey == null) {
            throw new IllegalStateException("Can't get cache repo key of remote " + context.getRepoKey());
        }
        return new ConanV2LocalRepoHandler(context.copyWithRepoKey(cacheRepoKey), repoService, httpHeaders);
    }

    private String getRemoteRepoPackageFileUrl(ConanPackageModel packageModel) {
        // Segments in order: the base API URL with reference, then
        // "revisions"/rrev/"packages"/packageId, then "revisions"/prev/"files"/file path. Encoding
        // is applied once to the joined URL.
        return BasicHttpUtils.encodeQuery(ConanRestUtils.url(getBaseApiUrlWithRef(packageModel), getPackageIdUrl(packageModel),
                "revisions", packageModel.getPRev(), "files", packageModel.getPackageFilePath()));
    }

    private String getRemoteRepoRevisionUrl(ConanPackageModel packageModel, boolean isRecipe) {
        // For recipes the package segment is passed as null, so one builder serves both
        // recipe-level and package-level ".../revisions" URLs.
        String packageEndpoint = isRecipe ? null : getPackageIdUrl(packageModel);
        return BasicHttpUtils.encodeQuery(ConanRestUtils.url(getBaseApiUrlWithRef(packageModel), packageEndpoint,
                "revisions"));
    }

    /**
     * Shared piece of the package URLs: "revisions", the recipe revision, "packages", the package
     * id.
     */
    private String getPackageIdUrl(ConanPackageModel packageModel) {
        return ConanRestUtils.url("revisions", packageModel.getRRev(),
                "packages", packageModel.getPackageId());
    }

    private String getRemoteRepoPackageFileListUrl(ConanPackageModel packageModel) {
        return BasicHttpUtils.encodeQuery(ConanRestUtils.url(getBaseApiUrlWithRef(packageModel), "revisions", packageModel.getRRev(),
                "packages", packageModel.getPackageId(), "revisions",
                packageModel.getPRev(), "files"));
    }

    private String getRemoteRepoRecipeFileUrl(ConanPackageModel packageModel) {
        return BasicHttpUtils.encodeQuery(ConanRestUtils.url(getBaseApiUrlWithRef(packageModel), "revisions", packageModel.getRRev(), "files",
                packageModel.getPackageFilePath()));
    }

    private String getRemoteRepoRecipeFileListUrl(ConanPackageModel packageModel) {
        return BasicHttpUtils.encodeQuery(ConanRestUtils.url(getBaseApiUrlWithRef(packageModel), "revisions", packageModel.getRRev(), "files"));
    }

    private String getRemoteSearchUrl(String query) {
        // The query is appended unencoded as q. The whole URL is encoded afterwards, so no extra
        // encoding should be added here.
        String searchUrl = ConanRestUtils.url(getBaseApiUrl(), "search");
        if (StringUtils.isNotEmpty(query)) {
            searchUrl += "?q=" + query;
        }
        return BasicHttpUtils.encodeQuery(searchUrl);
    }

    private String getRemotePackageSearchUrl(ConanPackageModel packageModel, String query) {
        // The revision segment is added only when the model has a recipe revision, so package
        // search works on a plain reference and on a specific revision.
        String rRevPart = StringUtils.isEmpty(packageModel.getRRev()) ? null : ConanRestUtils.url("revisions", packageModel.getRRev());
        String searchUrl = ConanRestUtils.url(getBaseApiUrlWithRef(packageModel), rRevPart, "search");
        if (StringUtils.isNotEmpty(query)) {
            searchUrl += "?q=" + query;
        }
        return BasicHttpUtils.encodeQuery(searchUrl);
    }

    private String getLatestRevisionUrl(ConanPackageModel packageModel, boolean isRecipe) {
        // Same null-segment choice as the revision URL, but ending in "latest" for the newest
        // recipe or package revision.
        String packageEndpoint = isRecipe ? null : getPackageIdUrl(packageModel);
        return BasicHttpUtils.encodeQuery(ConanRestUtils.url(getBaseApiUrlWithRef(packageModel),
                packageEndpoint, "latest"));
    }

    private String getBaseApiUrlWithRef(ConanPackageModel packageModel) {
        return ConanRestUtils.url(getBaseApiUrl(), ConanRestUtils.getConanPackageBaseUrl(packageModel));
    }

    private String getBaseApiUrl() {
        // Trailing slashes are stripped from the configured remote URL before "v2/conans" is
        // joined on. Every remote URL in this class starts from here.
        return ConanRestUtils.url(PathUtils.trimTrailingSlashes(repoService.remoteRepoUrl(context.getRepoKey())), "v2/conans");
    }

    private void addRequiredHeaders(InternalArtifactoryRequest artifactoryRequest, List<String> headers) {
        // Only headers present on the incoming request are copied; absent ones are skipped rather
        // than set empty.
        for (String header : headers) {
            String headerValue = httpHeaders.getHeaderString(header);
            if (Objects.nonNull(headerValue)) {
                artifactoryRequest.setHeaderEligibleForDelegation(header, headerValue);
            }
        }
    }
}
