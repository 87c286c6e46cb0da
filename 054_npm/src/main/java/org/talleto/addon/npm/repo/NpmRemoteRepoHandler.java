/*
 * Serves npm registry requests for a remote repository: package and version metadata are fetched
 * through the remote repository and parsed with Jackson, and their tarball URLs are rewritten to
 * point back at this server. When alternative download is enabled, each rewritten URL carries the
 * original tarball URL in a "dl" query parameter, and download reads it back from there. Package
 * metadata also gets extra versions built from tarballs found by an AQL query in the "_external"
 * folder of the "<key>-cache" repository. Search asks the remote "-/v1/search" endpoint and falls
 * back to the local handler on the cache repository when that yields null. Publish, delete and tag
 * operations always throw BadRequestException.
 */
package org.talleto.addon.npm.repo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.npm.NpmService;
import org.talleto.addon.npm.repomd.NpmArtifactoryService;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.exception.MetadataVerificationException;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.aql.util.AqlUtils;
import org.talleto.common.ConstantValues;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.http.CloseableHttpExecute;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.request.RemoteRequestException;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.ConflictException;
import org.talleto.rest.exception.ForbiddenWebAppException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.helpers.JsonParserStream;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageSlimMetadata;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.rest.handler.AbstractNpmRepoHandler;
import org.jalrenor.repomd.npm.rest.handler.NpmLocalRepoHandler;
import org.jalrenor.repomd.npm.search.SearchResultsHelper;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.jalrenor.storage.binstore.exceptions.BinaryRejectedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * npm Handler specifically for remote repo
 */
@Component
public class NpmRemoteRepoHandler extends AbstractNpmRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(NpmRemoteRepoHandler.class);
    /**
     * Query parameter name shared by replaceTarballUrl, which writes the original tarball URL into
     * it, and download, which reads it back as the remote download URL.
     */
    static final String DL_URL_PARAMETER_NAME = "dl";
    /**
     * Read only once, in postConstruct, and false until then; it governs both adding and honouring
     * the dl parameter.
     */
    private boolean alternativeDownload = false;

    private InternalRepositoryService repositoryService;
    private DownloadService downloadService;
    private AqlService aqlService;
    private NpmService npmService;

    @Autowired
    public NpmRemoteRepoHandler(InternalRepositoryService repositoryService, DownloadService downloadService, AqlService aqlService, NpmService npmService) {
        this.repositoryService = repositoryService;
        this.downloadService = downloadService;
        this.aqlService = aqlService;
        this.npmService = npmService;
    }

    @PostConstruct
    public void postConstruct() {
        // The constant is read once after injection, so this instance does not see later changes
        // to it.
        alternativeDownload = ConstantValues.npmAlternativeDownloadEnabled.getBoolean();
    }

    /**
     * Get remote package metadata and if needed re-map locally cached artifacts.
     */
    @Override
    public Response getPackageMetadata(Repo<NpmWorkContext> repo, String name,
            NpmRequestContext context, boolean fullMetadata) {
        // Encode all the "/" characters, because the main path is the location of the index json and not the tarballs.
        String encodedName = name.replace("/", "%2F");
        // The repo path keeps the raw name with its slashes, while the remote request uses
        // encodedName, e.g. "@scope/pkg" is sent as "@scope%2Fpkg", which makes
        // getDownloadRequestContext skip re-encoding.
        RepoPath repoPath = RepoPathFactory.create(repo.getId(), NpmUtils.getPackageMetadataPath(name));
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repo.getId());
        // requireJsonMimeType is false here, so this info request never gets the Accept header
        // that version metadata requests may get.
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(encodedName, repoPath, false);
        RepoResource indexRes = remoteRepo.getInfo(downloadRequestContext);
        String baseUrl = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl()) + repo.getId() + "/";
        if (!indexRes.isFound()) {
            // Even when the remote has no index, a document is synthesized from external cached
            // tarballs if any exist; only an empty result leads to the not-found body.
            Map<String, NpmMetadata> externalCachedDependencies = collectExternalCachedDependencies(repo.getId(), name, baseUrl);
            if (!externalCachedDependencies.isEmpty()) {
                NpmPackageMetadata npmPackageMetadata = new NpmPackageMetadata();
                // The map is a HashMap, so which external entry supplies the general fields
                // depends on its iteration order.
                NpmMetadata firstDependency = externalCachedDependencies.values().iterator().next();
                NpmUtils.mergeGeneralFieldsFromLatestVersion(npmPackageMetadata, firstDependency);
                appendExternalDependencies(externalCachedDependencies, npmPackageMetadata);
                return Response.ok(npmPackageMetadata).type(MediaType.APPLICATION_JSON_TYPE).build();
            }
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}").build();
        } else if (isNotModified(context.httpRequest, indexRes.getInfo().getSha1()))
            return buildNotModifiedResponse(indexRes.getInfo().getSha1());
        NpmPackageMetadata npmPackageMetadata;

        try {
            // fullMetadata picks the full model; otherwise the slim model is what Jackson parses
            // into.
            Class<? extends NpmPackageMetadata> asClass = fullMetadata ? NpmPackageMetadata.class :
                NpmPackageSlimMetadata.class;
            npmPackageMetadata = call(remoteRepo, encodedName, repoPath, indexRes, asClass);
        } catch (RepoRejectException | BinaryRejectedException e) {
            // Rejection by the repository or binary store becomes a forbidden error, with a
            // default message when the exception has none.
            throw new ForbiddenWebAppException(e.getMessage() != null ? e.getMessage() : "Forbidden");
        }
        // call returns null for I/O and parse failures other than verification errors, which map
        // to this plain-text not-found response.
        if (npmPackageMetadata == null)
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to parse remote repository npm metadata.").build();
        // Every version's tarball is rewritten, so clients download through this repository rather
        // than directly from the remote.
        for (NpmMetadata npmVersionInfo : npmPackageMetadata.getVersions().map.values()) {
            replaceTarballUrl(baseUrl, npmVersionInfo, remoteRepo.getUrl());
        }
        // External cached versions are appended after the remote versions, under synthetic version
        // keys that do not clash with normal semver versions.
        Map<String, NpmMetadata> externalCachedDependencies = collectExternalCachedDependencies(repo.getId(), name, baseUrl);
        appendExternalDependencies(externalCachedDependencies, npmPackageMetadata);
        // The ETag comes from a fresh getInfo call made after the stream was read, not from the
        // sha1 of indexRes checked above.
        String etag = remoteRepo.getInfo(downloadRequestContext).getInfo().getSha1();
        Response.ResponseBuilder response = Response.ok(npmPackageMetadata);
        updateResponseHeaders(etag, response);
        return response.type(MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Appends the path and query to the remote URI, e.g. text "react" and size 20 give
     * "<remote>/-/v1/search?text=react&size=20".
     */
    private static HttpGet requestForSearch(URI uri, String text, Integer size) {
        URI url = UriBuilder.fromUri(uri)
                .path("-/v1/search")
                .queryParam("text", text)
                .queryParam("size", size)
                .build();
        return new HttpGet(url);
    }

    // Adds the external dependencies that were cached under the '_external' folder as extra versions and dist-tags
    // of the package metadata.
    private void appendExternalDependencies(Map<String, NpmMetadata> externalCachedDependencies, NpmPackageMetadata npmPackageMetadata) {
        // Counter for the synthetic versions, starting at 1, so the first entry becomes
        // "1.0.0-art-external1".
        int extDependenciesIndex = 1;
        for (Map.Entry<String, NpmMetadata> entry : externalCachedDependencies.entrySet()) {
            // Key is the version where we have to strip off '_external'
            String version = entry.getKey();
            NpmMetadata npmMetadata = entry.getValue();
            // Keys look like "_external/foo.tgz-art-external"; dropping "_external/" gives the
            // dist-tag "foo.tgz-art-external", which points to synthetic version
            // "1.0.0-art-external1" and so on.
            npmPackageMetadata.distTags.getMap().put(version.substring("_external".length() + 1), "1.0.0-art-external" + extDependenciesIndex);
            npmPackageMetadata.getVersions().map.put("1.0.0-art-external" + extDependenciesIndex, npmMetadata);
            extDependenciesIndex++;
        }
    }

    @Override
    public Response getVersionMetadata(Repo<NpmWorkContext> repo, String name, String version,
            NpmRequestContext context) {
        // E.g. "lodash" and "4.17.21" give "lodash/4.17.21"; unlike package metadata, the name is
        // not slash-encoded here.
        String requestPath = name + '/' + version;
        RepoPath repoPath = RepoPathFactory.create(repo.getId(), NpmUtils.getVersionMetadataPath(name, version));
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repo.getId());
        // The info request uses only the name as its remote path and asks for a JSON Accept
        // header, while the content fetch below uses the name/version path.
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(name, repoPath, true);
        RepoResource indexRes = remoteRepo.getInfo(downloadRequestContext);
        if (!indexRes.isFound())
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}").build();
        // A matching If-None-Match short-circuits before the metadata is downloaded and parsed.
        if (isNotModified(context.httpRequest, indexRes.getInfo().getSha1())) {
            return buildNotModifiedResponse(indexRes.getInfo().getSha1());
        }
        NpmMetadata npmMetadata;
        try {
            npmMetadata = call(remoteRepo, requestPath, repoPath, indexRes, NpmMetadata.class);
        } catch (RepoRejectException | BinaryRejectedException e) {
            throw new ForbiddenWebAppException(e.getMessage() != null ? e.getMessage() : "Forbidden");
        }
        // Unlike getPackageMetadata, a parse failure here throws NotFoundException instead of
        // returning a response.
        if (npmMetadata == null)
            throw new NotFoundException("Unable to parse remote repository npm metadata.");
        String baseUrl = PathUtils.addTrailingSlash(repo.getWorkContext().getBaseUrl()) + repo.getId() + "/";
        replaceTarballUrl(baseUrl, npmMetadata, remoteRepo.getUrl());
        String etag = remoteRepo.getInfo(downloadRequestContext).getInfo().getSha1();
        Response.ResponseBuilder response = Response.ok(npmMetadata).type(MediaType.APPLICATION_JSON_TYPE);
        updateResponseHeaders(etag, response);
        return response.build();
    }

    @Override
    public Response download(Repo<NpmWorkContext> repo, String filename, NpmRequestContext context) {
        RepoPath npmRepoPath = RepoPathFactory.create(repo.getId(), filename);
        // Redirects are enabled for tarball downloads, whereas the metadata requests built by
        // getDownloadRequestContext disable them.
        InternalArtifactoryRequest artifactoryRequest = InternalRequestFactory.createInternalRequestEnableRedirect(npmRepoPath);

        // Mark matching requests as replication related downloads
        markReplicationRequest(filename, artifactoryRequest);

        // A configured value that is not a full URL is taken as relative to the
        // npmGithubPackagesUrl constant, e.g. "owner/pkg" becomes "<that URL>/owner/pkg".
        String alternativeDownloadUrl = repo.getWorkContext().getAlternativeDownloadUrl();
        if (StringUtils.isNotBlank(alternativeDownloadUrl)) {
            if (!HttpUtils.isValidUrl(alternativeDownloadUrl)) {
                alternativeDownloadUrl = PathUtils.addTrailingSlash(ConstantValues.npmGithubPackagesUrl.getString()) + alternativeDownloadUrl;
            }
            artifactoryRequest.setAlternativeRemoteDownloadUrl(alternativeDownloadUrl);
        }
        // This is checked after the work-context URL, so a non-blank dl parameter overrides it.
        if (alternativeDownload) {
            String dl = context.httpRequest.getParameter(DL_URL_PARAMETER_NAME);
            if (StringUtils.isNotBlank(dl)) {
                artifactoryRequest.setAlternativeRemoteDownloadUrl(dl);
            }
        }
        addArtifactoryOriginatedHeader(artifactoryRequest, context.httpHeaders);
        try {
            JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
            downloadService.process(artifactoryRequest, res);
            return res.build();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * Marks requests for npm metadata json files (under '.npm') as replication originated downloads.
     */
    private void markReplicationRequest(String filename, InternalArtifactoryRequest artifactoryRequest) {
        // E.g. ".npm/lodash/package.json" matches; a tarball path does not.
        if (filename.startsWith(".npm") && filename.endsWith(".json")) {
            artifactoryRequest.setReplicationOriginatedDownloadRequest(true);
        }
    }

    /**
     * If exist we add the originating Artifactory header to the internal request.
     */
    private void addArtifactoryOriginatedHeader(InternalArtifactoryRequest request, HttpHeaders httpHeaders) {
        // Only the first value of the header is forwarded; an absent or empty header adds nothing.
        List<String> header = httpHeaders.getRequestHeader("X-Artifactory-Originated");
        if (header == null || header.isEmpty()) {
            return;
        }
        request.setHeader("X-Artifactory-Originated", header.get(0));
    }

    @Override
    public Response putOrUpdatePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        // Remote repositories are read-only here, so this always logs and throws without touching
        // storage.
        log.warn("Unable to update/publish the npm package '{}' into the remote repository '{}'.", name, repo.getId());
        throw new BadRequestException("Unable to publish npm package into a remote repository.");
    }

    @Override
    public Response deleteVersion(Repo<NpmWorkContext> repo, String name, String filename,
            NpmRequestContext context) {
        // Always throws; neither the name nor the filename is checked.
        log.warn("Unable to delete the npm package '{}' from the remote repository '{}'.", filename, repo.getId());
        throw new BadRequestException("Unable to delete a package from a remote repository.");
    }

    @Override
    public Response deletePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext context) {
        // Always throws, like the other write operations of this handler.
        log.warn("Unable to delete the npm package '{}' from the remote repository '{}'.", name, repo.getId());
        throw new BadRequestException("Unable to delete a package from a remote repository.");
    }

    /**
     * @param repoKey     - The remote repository key, whose 'external cache' to use.
     * @param packageName - The main npm package name that depends on the external packages.
     * @return - Collection of NPM metadata of the external packages that had already been downloaded to the remote
     * "deps folder".
     */
    private Map<String, NpmMetadata> collectExternalCachedDependencies(String repoKey, String packageName,
            String baseUrl) {
        // Keys are "<item path>-art-external"; values are metadata with tarball and shasum
        // replaced to point at the cached copy.
        Map<String, NpmMetadata> externalDependencies = new HashMap<>();
        // Matches items of the "<repoKey>-cache" repository at depth 2 inside the "_external"
        // folder whose npm.name property equals the requested package name.
        AqlApiItem query = AqlApiItem.create().filter(AqlApiItem.and(
                AqlApiItem.repo().equal(repoKey + "-cache"),
                AqlApiItem.depth().equal(2),
                AqlApiItem.path().equal("_external"),
                AqlApiItem.property().property("npm.name", AqlComparatorEnum.equals, packageName))
        );
        AqlEagerResult<AqlItem> result = aqlService.executeQueryEager(query);
        for (AqlItem aqlItem : result.getResults()) {
            RepoPath repoPath = AqlUtils.fromAql(aqlItem);
            // Items whose metadata cannot be read are skipped rather than failing the whole
            // request.
            NpmMetadata npmMetadata = npmService.getNpmMetadata(repoPath);
            if (npmMetadata == null) {
                if (log.isDebugEnabled()) {
                    log.debug("Skip {}, cant get NpmMetadata", repoPath);
                }
                continue;
            }
            npmMetadata.dist.tarball = baseUrl + repoPath.getPath();
            // Use the actual sha1 of the cached file
            npmMetadata.dist.shasum = aqlItem.getActualSha1();
            // The suffix is stripped back off only in part: appendExternalDependencies removes the
            // "_external/" prefix but keeps this suffix in the dist-tag.
            String newVersion = repoPath.getPath() + "-art-external";
            externalDependencies.put(newVersion, npmMetadata);
            log.debug("Adding external dependency version of '{}' to '{}'", newVersion, packageName);
        }
        return externalDependencies;
    }

    @Nullable
    public static Stream<SearchResultsHelper.NewSearch> search(CloseableHttpExecute client, URI repoUrlString, String text, Integer size) {
        // Parser state passed to the search helper together with the reader.
        JsonParserStream.JsonContext jsonContext = new JsonParserStream.JsonContext();
        // A null size defaults to 20 results.
        size = size != null ? size : 20;
        HttpGet get = requestForSearch(repoUrlString, text, size);
        InputStreamReader readerRef = null;
        try {
            CloseableHttpResponse response = client.executeMethod(get);
            // Any 4xx or 5xx status is logged, the response is closed, and null is returned, which
            // the instance search treats as a cue to fall back.
            if (isError(response)) {
                log.warn("Search failed for client {} and request {} with status {}", client, get, response.getStatusLine());
                IOUtils.closeQuietly(response);
                return null;
            }
            // readerRef keeps the reader reachable from the catch block so it can be closed if
            // creating the stream fails.
            InputStreamReader reader = readerRef = new InputStreamReader(response.getEntity().getContent());
            // The reader is not closed here on success; the helper calls the finish callback,
            // which closes it and logs any error, so the body stays open while the caller consumes
            // the stream.
            return SearchResultsHelper.getNewSearchStream(jsonContext, reader, e1 -> onFinish(reader, e1, client, get));
        } catch (IOException e) {
            // readerRef is null if executeMethod itself threw; closeQuietly accepts null.
            onFinish(readerRef, e, client, get);
            return null;
        }
    }

    /**
     * Called both on normal completion and on failure; only a non-null exception is logged,
     * briefly at warn level and with the stack at debug level.
     */
    private static void onFinish(InputStreamReader reader, Exception e, CloseableHttpExecute client, HttpGet get) {
        IOUtils.closeQuietly(reader);
        if (e != null) {
            log.warn("Search failed for client {} and request {}; error message: {}",
                    client, get, e.getMessage());
            log.debug("Search failed", e);
        }
    }

    private static boolean isError(CloseableHttpResponse response) {
        int statusCode = response.getStatusLine().getStatusCode();
        // Both client errors (4xx) and server errors (5xx) count as errors.
        return HttpStatus.valueOf(statusCode).isError();
    }

    @Nonnull
    @Override
    public Stream<SearchResultsHelper.NewSearch> search(Repo<NpmWorkContext> repo, String text, Integer size,
                                                                                 NpmRequestContext context) {
        String repoKey = repo.getId();
        // The remote repository also serves as the HTTP client passed to the static search.
        HttpRepo remoteRepo = (HttpRepo) repositoryService.remoteRepositoryByKey(repoKey);
        if (remoteRepo == null) {
            log.debug("Can't get remote repository {}", repoKey);
            return Stream.empty();
        }
        URI repoUrlString = URI.create(remoteRepo.getUrl());
        Stream<SearchResultsHelper.NewSearch> result = search(remoteRepo, repoUrlString, text, size);

        // A null result means the remote search failed, either with an error status or an
        // IOException.
        if (result == null) {
            // Fall back to searching the local cache of the remote repository
            LocalRepo cached = repositoryService.localOrCachedRepositoryByKey(repoKey);
            if (cached != null) {
                // A temporary work context is created for the cache repository so the local
                // handler can search it.
                Repo<NpmWorkContext> cachedRepoWithContext = NpmArtifactoryService.factoryServiceForRepo(cached.getKey());
                try {
                    return new NpmLocalRepoHandler().search(cachedRepoWithContext, text, size, context);
                } finally {
                    // The temporary context's thread pool is shut down once the local handler
                    // returns, whether or not it threw.
                    cachedRepoWithContext.getWorkContext().shutdownThreadPool();
                }
            }
        }
        // Still null only when no local or cached repository exists for the key.
        if (result == null) {
            return Stream.empty();
        }
        return result;
    }

    private boolean isNotModified(HttpServletRequest request, String etag) {
        // A blank ETag never matches, so the full body is always sent.
        if (StringUtils.isBlank(etag)) {
            return false;
        }
        String requestIfNoneMatch = request.getHeader("If-None-Match");
        // Exact string equality: a list of tags or a differently quoted tag in the header does not
        // match.
        return etag.equals(requestIfNoneMatch);
    }

    // Updates the npm metadata 'tarball' url so it points to this repository, keeping only the relative path of
    // the tarball.
    void replaceTarballUrl(String baseUrl, NpmMetadata npmMetadata, String remoteRepoUrl) {
        String finalBaseUrl = PathUtils.addTrailingSlash(baseUrl);

        String tarballUrl = npmMetadata.dist.tarball;
        // Only the leading "http" or "https" is removed, so both sides keep "://" and compare host
        // and path regardless of scheme.
        String tarballUrlWithoutScheme = removeUrlProtocol(tarballUrl);

        String remoteRepoUrlWithoutScheme = removeUrlProtocol(remoteRepoUrl);

        if (StringUtils.startsWithIgnoreCase(tarballUrlWithoutScheme, remoteRepoUrlWithoutScheme)) {
            // We want the path only
            tarballUrl = StringUtils.substringAfter(tarballUrlWithoutScheme, remoteRepoUrlWithoutScheme);
        } else {
            // The remote repo url isn't the same as the one recorded in the metadata tarball url.
            // A. The tarball url contains "/api/npm/[repoKey]/", so we strip everything before the relative path.
            if (tarballUrl.contains("/api/npm/")) {
                // The greedy ".+" means the last "/api/npm/<repo>/" is used, e.g.
                // ".../api/npm/npm-repo/@s/p/-/p-1.0.0.tgz" yields "@s/p/-/p-1.0.0.tgz".
                Pattern pattern = Pattern.compile("^https?://.+/api/npm/[^/]+/(.*)$");
                Matcher matcher = pattern.matcher(tarballUrl);
                if (matcher.find()) {
                    tarballUrl = matcher.group(1);
                } else {
                    // B. The url doesn't match the default partial url pattern, so we build our version of the
                    // dist url according to the npm default layout.
                    log.debug("Unable to capture the relative path, falling back to reconstruct the url " +
                            "according to the npm default structure");
                    tarballUrl = reconstructDistUrlAccordingToNpmDefaultLayout(npmMetadata, tarballUrl);
                }
            } else {
                // C. Fallback on reconstructing the URL according to default npm layout
                tarballUrl = reconstructDistUrlAccordingToNpmDefaultLayout(npmMetadata, tarballUrl);
            }
        }
        // Leading slashes are trimmed so joining to the slash-terminated base never doubles the
        // slash.
        UriBuilder uriBuilder = UriBuilder.fromUri(finalBaseUrl + PathUtils.trimLeadingSlashes(tarballUrl));
        // Still the original remote tarball URL, since dist.tarball is only overwritten below; it
        // becomes the dl value.
        String tarball = npmMetadata.dist.tarball;
        if (alternativeDownload) {
            uriBuilder.queryParam(DL_URL_PARAMETER_NAME, tarball);
        }
        npmMetadata.dist.tarball = uriBuilder.build().toString();
    }

    // Builds the relative url [name]/-/[filename] from the part after "/[name]/-/" of the original url
    private String reconstructDistUrlAccordingToNpmDefaultLayout(NpmMetadata npmMetadata, String originalUrl) {
        // If "/<name>/-/" is absent, substringAfter returns an empty string and the result is just
        // "<name>/-/".
        String partialTarball = StringUtils.substringAfter(originalUrl, "/" + npmMetadata.name + "/-/");
        originalUrl = npmMetadata.name + "/-/" + partialTarball;
        return originalUrl;
    }

    private <T> T call(RemoteRepo remoteRepo, String requestPath, RepoPath repoPath,
            RepoResource resource, Class<T> clazz) throws RepoRejectException {
        ResourceStreamHandle handle = null;
        try {
            // JSON is required here, so the Accept header is added when the configuration constant
            // allows it.
            DownloadRequestContext downloadRequestContext = getDownloadRequestContext(requestPath, repoPath, true);
            handle = repositoryService.getResourceStreamHandle(downloadRequestContext, remoteRepo, resource);
            // The stream is parsed directly into the requested class without buffering the whole
            // document as a string.
            return JacksonReader.streamAsClass(handle.getInputStream(), clazz);
        } catch(MetadataVerificationException me) {
            printIoError(remoteRepo, requestPath, me);
            // Verification failures surface as a conflict to the client rather than as null.
            throw new ConflictException(me.getMessage());
        } catch (IOException ie) {
            printIoError(remoteRepo, requestPath, ie);
            // Null tells callers the metadata could not be fetched or parsed; each caller turns it
            // into a not-found result.
            return null;
        } finally {
            // The handle is closed on every path, including when it was never obtained.
            IOUtils.closeQuietly(handle);
        }
    }

    private void printIoError(RemoteRepo remoteRepo, String requestPath, IOException e) {
        String path = PathUtils.addTrailingSlash(remoteRepo.getUrl()) + requestPath;
        // A remote 404 is expected for missing packages, so it is logged only at debug level; any
        // other failure is also logged as an error.
        if (!(e instanceof RemoteRequestException) || ((RemoteRequestException)e).getRemoteReturnCode() != 404) {
            log.error("Error while parsing the response of a remote npm JSON query on '{}': {}",
                    path, e.getMessage());
        }
        log.debug("Error while parsing the response of a remote npm JSON query on '{}': {}",
                path, e);
    }

    DownloadRequestContext getDownloadRequestContext(String requestPath, RepoPath repoPath, boolean requireJsonMimeType) {
        // Redirects are disabled for these metadata requests.
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        // The Accept header needs both the caller's flag and the configuration constant.
        if (requireJsonMimeType && ConstantValues.npmRemoteMetadataJsonAcceptHeader.getBoolean()) {
            internalArtifactoryRequest.addHeader("Accept", "application/json");
        }
        // The request path, not repoPath, is what the remote is asked for, e.g. "@scope%2Fpkg" or
        // "lodash/4.17.21".
        internalArtifactoryRequest.setAlternativeRemoteDownloadUrl(requestPath);
        // An already escaped slash means the path is sent as is rather than encoded again.
        if (StringUtils.contains(requestPath, "%2F")) {
            internalArtifactoryRequest.setSkipEncoding(true);
        }
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    @Override
    public Response attachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag) {
        // Always throws; tags cannot be changed through this handler.
        log.warn("Unable to manipulate npm tag/s at remote repository '{}:'{}''.", name, repo.getId());
        throw new BadRequestException("Unable to manipulate npm tag/s at virtual repository.");
    }

    @Override
    public Response detachTag(Repo<NpmWorkContext> repo, String name, NpmRequestContext context, String tag) {
        // Always throws, like attachTag.
        log.warn("Unable to manipulate npm tag/s at remote repository '{}:'{}''.", name, repo.getId());
        throw new BadRequestException("Unable to manipulate npm tag/s at virtual repository.");
    }

    private static String removeUrlProtocol(String url) {
        return url.replaceAll("^http[s]?", "");
    }
}
