/*
 * Serves RubyGems-style API calls for local repositories and turns each outcome into a JAX-RS
 * Response. Most handlers first return an invalid-repository response when typeHelper does not
 * report the key as local. They then delegate to rubyHelper, repositoryService, FinderHelper or
 * localIndexHandler, and caught exceptions become error responses. Gem files live under the
 * "gems/" prefix, and info and search share GemInfoForRestHelper to build their entities. The
 * "versions" and "info/<name>" metadata files go through downloadService. When that download
 * succeeds, an ETag taken from the stored file's MD5 is added.
 */
package org.talleto.addon.gems.handlers;

import com.google.common.collect.Lists;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.GemsService;
import org.talleto.addon.gems.helpers.FinderHelper;
import org.talleto.addon.gems.helpers.GemInfoForRestHelper;
import org.talleto.addon.gems.helpers.GemsRepositoryTypeHelper;
import org.talleto.addon.gems.helpers.GemsResponses;
import org.talleto.addon.gems.helpers.HeadersUtils;
import org.talleto.addon.gems.helpers.RepoHelper;
import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.index.GemsLocalIndexHandler;
import org.talleto.addon.gems.index.merge.MetadataTransformHelper;
import org.talleto.addon.gems.model.GemInfoForRest;
import org.talleto.addon.gems.model.NameVersionPlatformRequirementsTuple;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.DeployService;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.HttpUtils;
import org.jalrenor.metadata.extractor.GemspecInfoExtractor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class GemsLocalRequestHandler {
    private static final Logger log = LoggerFactory.getLogger(GemsLocalRequestHandler.class);

    private final GemsRepositoryTypeHelper typeHelper;
    private final InternalRepositoryService repositoryService;
    private final DeployService deployService;
    private final PropertiesService propertiesService;
    private final GemsLocalIndexHandler localIndexHandler;
    private final SecurityService securityService;

    private final RubyHelper rubyHelper;
    private final DownloadService downloadService;
    private final GemsService gemsService;

    @Autowired
    public GemsLocalRequestHandler(GemsRepositoryTypeHelper typeHelper,
            InternalRepositoryService repositoryService,
            DeployService deployService,
            PropertiesService propertiesService,
            GemsLocalIndexHandler localIndexHandler,
            SecurityService securityService,
            RubyHelper rubyHelper,
            @Lazy DownloadService downloadService,
            @Lazy GemsService gemsService) {
        this.rubyHelper = rubyHelper;
        this.typeHelper = typeHelper;
        this.repositoryService = repositoryService;
        this.deployService = deployService;
        this.propertiesService = propertiesService;
        this.localIndexHandler = localIndexHandler;
        this.securityService = securityService;
        this.downloadService = downloadService;
        this.gemsService = gemsService;
    }

    // download the file
    public Response handleInstall(String repoKey, String path, HttpServletRequest request, HttpServletResponse response) {
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        return rubyHelper.download(repoKey, path, request, response);
    }

    public Response handlePush(String repoKey, File gemfile) {
        // The null check comes before the repository-type check, so a missing upload gets 400 even
        // for a key that is not local.
        if (gemfile == null) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Could not deploy to " + repoKey).build();
        }
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        NameVersionPlatformTuple nvpTuple = rubyHelper.getGemNameVersionPlatform(gemfile);
        // The deploy path is "gems/" plus this name plus ".gem"; if the tuple mapped to
        // "rake-13.0.1", the file would land at gems/rake-13.0.1.gem.
        String deployName = MetadataTransformHelper.nvpToGemDeployName(nvpTuple);
        try {
            RepoHelper.deployFile(repoKey, "gems/" + deployName + "." + "gem", gemfile, repositoryService,
                    deployService, securityService);
            log.debug("handlePush finished {}/{}", repoKey, deployName);
            return Response.ok().build();
        } catch (RepoRejectException e) {
            String message = "Could not deploy [got " + e.getMessage() + "]";
            log.debug(message, e);
            return Response.status(e.getErrorCode()).entity(message).build();
        }
    }

    public Response handleYank(String repoKey, String gemName) {
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        // gemName is appended to "gems/" unchanged, so it must match the stored file name,
        // including its extension.
        BasicStatusHolder status = repositoryService.undeploy(RepoPathFactory.create(repoKey, "gems/" + gemName), false);
        if (status.isError()) {
            return Response.status(status.getStatusCode()).entity(status.getStatusMsg()).build();
        }
        log.debug("handleYank finished {}/{}", repoKey, gemName);
        return Response.ok().build();
    }

    public Response handleInfo(String repoKey, String gemName, String format, String repoRequestUri) {
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        GemInfoForRest gemInfoForRest;

        // Any failure while finding or reading the gem becomes a bodiless 500; a null result means
        // no gem with that exact name was found.
        try {
            gemInfoForRest = doHandleInfo(repoKey, gemName, repoRequestUri);
        } catch (Exception e) {
            log.error("Could not handle info for " + repoKey + " - " + gemName, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        if (gemInfoForRest == null) {
            return GemsResponses.rubygemNotFound(gemName);
        }

        // format is expected to carry one leading character, so ".json" becomes "application/json"
        // and ".yaml" becomes "application/yaml"; a blank value defaults to JSON.
        String realFormat = StringUtils.isBlank(format) ? "json" : format.substring(1);
        String mimeType = "application/" + realFormat;

        return Response.ok().entity(gemInfoForRest).type(mimeType).build();
    }

    public Response handleSearch(String repoKey, String format, String query, String repoRequestUri) {
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        if (StringUtils.isBlank(query)) {
            return GemsResponses.missingQueryParam("query");
        }

        try {
            List<GemInfoForRest> result = doHandleSearch(repoKey, query, repoRequestUri);

            String realFormat = StringUtils.isBlank(format) ? "json" : format.substring(1);
            String mimeType = "application/" + realFormat;

            // The anonymous subclass keeps the generic type List<GemInfoForRest> available at
            // runtime, so JAX-RS can pick a writer for the list element type.
            GenericEntity<List<GemInfoForRest>> entity = new GenericEntity<List<GemInfoForRest>>(result) {
            };

            return Response.ok().entity(entity).type(mimeType).build();
        } catch (Exception e) {
            log.error("error in handleSearch for " + repoKey + " - " + query, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    public Response handleDependencies(String repoKey, String gemsString) {
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        // A blank gem list is not an error: it returns 200 with no body.
        if (StringUtils.isBlank(gemsString)) {
            return Response.ok().build();
        }
        log.debug("Fetching dependencies for {}:{}", repoKey, gemsString);
        try {
            List<NameVersionPlatformRequirementsTuple> tuples;
            // String.split drops trailing empty strings, so an input like "," or ",," yields a
            // zero-length array, and the else branch then produces an empty tuple list; "a,,b"
            // still passes an empty middle entry on.
            String[] gems = gemsString.split(",");
            if (gems.length > 0) {
                tuples = FinderHelper.buildNameVersionPlatformRequirementsTuples(repoKey, Arrays.asList(gems),
                        propertiesService);
            } else {
                tuples = Lists.newArrayList();
            }
            // The dependency result is sent as raw bytes exactly as rubyHelper encodes it.
            byte[] resultString = rubyHelper.buildDependenciesResult(tuples);
            log.debug("successfully fetched dependencies for {}:{} with {} entries", repoKey, gemsString,
                    tuples.size());
            return Response.ok().entity(resultString).build();
        } catch (Exception e) {
            String message = "Could not get dependencies [got " + e.getMessage() + "]";
            log.error(message, e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(message).build();
        }
    }

    public Response handleReindex(String repoKey) {
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        try {
            // Any failure from the recalculation is returned as a bare 500 with no body or log
            // entry here.
            localIndexHandler.recalculateIndex(repoKey);
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok().build();
    }

    public Response handleUpdateIndex(String repoKey) {
        if (!typeHelper.isLocal(repoKey)) {
            return GemsResponses.invalidRepository(repoKey);
        }

        try {
            // Same error mapping as handleReindex, but it calls updateIndex instead of a full
            // recalculation.
            localIndexHandler.updateIndex(repoKey);
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        return Response.ok().build();
    }

    public Response handleApiKey(HttpServletRequest request, String format) {
        AuthorizationService authorizationService = ContextHelper.get().getAuthorizationService();
        // The rejection is thrown rather than returned, so JAX-RS turns it into a 403 for both
        // unauthenticated and anonymous callers.
        if (!authorizationService.isAuthenticated() || authorizationService.isAnonymous()) {
            throw new WebApplicationException(Response.status(Response.Status.FORBIDDEN).build());
        }

        String yamlResponse;
        String jsonResponse;
        // The "API key" handed back is the caller's own Authorization header value, echoed in the
        // requested format; without the header the call fails with 400.
        String authHeader = request.getHeader("Authorization");
        if (authHeader == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // format must be non-null, because a switch on a String dereferences it. ".yaml" yields a
        // YAML document and ".json" yields a JSON object. "" yields the raw header value, and any
        // other value falls through to 400.
        switch (format) {
            case ".yaml":
                yamlResponse = "---\n" + ":rubygems_api_key: " + authHeader + "\n";
                return Response.ok().entity(yamlResponse).type("application/x-yaml").build();
            case ".json":
                jsonResponse = "{\"rubygems_api_key\":\"" + authHeader + "\"}";
                return Response.ok().entity(jsonResponse).type(MediaType.APPLICATION_JSON_TYPE).build();
            case "":
                return Response.ok().entity(authHeader).type("*/*").build();
        }

        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    GemInfoForRest doHandleInfo(String repoKey, String gemName, String repoRequestUri)
            throws Exception {
        // Only the first entry of the returned list is used, and it is treated as the latest
        // version.
        List<String> latestNames = FinderHelper.findLatestVersionWithExactName(
                repoKey, "gems/", gemName, repositoryService, propertiesService);

        if (latestNames.isEmpty()) {
            return null;
        }

        String latestVersionName = latestNames.get(0);
        log.debug("handleInfo found {}", latestVersionName);
        return GemInfoForRestHelper.buildGemInfoForRest(
                repoKey,
                repoRequestUri,
                latestVersionName,
                new GemspecInfoExtractor(rubyHelper.getRuntime()),
                repositoryService);
    }

    private List<GemInfoForRest> doHandleSearch(String repoKey, String query, String repoRequestUri)
            throws Exception {
        List<GemInfoForRest> result = Lists.newArrayList();

        // Matching here is by substring of the name rather than exact name; each hit is expanded
        // into a full info entity, and no hits give an empty list that is returned with 200.
        List<String> latestVersions = FinderHelper.findLatestVersionsWithNameContains(
                repoKey,
                "gems/",
                query,
                repositoryService,
                propertiesService);
        log.debug("handleSearch found {} results for {}", latestVersions.size(), query);
        for (String latestVersionName : latestVersions) {
            GemInfoForRest gemInfoForRest = GemInfoForRestHelper.buildGemInfoForRest(
                    repoKey,
                    repoRequestUri,
                    latestVersionName,
                    new GemspecInfoExtractor(rubyHelper.getRuntime()),
                    repositoryService);
            result.add(gemInfoForRest);
        }
        return result;
    }

    /**
     * This overload converts a servlet request into an internal request, copying its conditional
     * headers; the InternalArtifactoryRequest overloads use the caller's request unchanged.
     */
    public Response getVersions(String repoKey, HttpServletRequest originalRequest) {
        return getFile(repoKey, "versions", originalRequest);
    }

    public Response getVersions(String repoKey, InternalArtifactoryRequest req) {
        return getFile(repoKey, "versions", new JerseyArtifactoryResponse(), req);
    }

    public Response getPackageInfo(String repoKey, String packageName, HttpServletRequest originalRequest) {
        // The package name is appended to "info/" unchanged to form the repository path.
        return getFile(repoKey, "info/" + packageName, originalRequest);
    }

    public Response getPackageInfo(String repoKey, String packageName, InternalArtifactoryRequest req) {
        return getFile(repoKey, "info/" + packageName, new JerseyArtifactoryResponse(), req);
    }

    private Response getFile(String repoKey, String path, HttpServletRequest originalRequest) {
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        // convert http requests that hit the gem metadata api to internal artifactory requests
        InternalArtifactoryRequest req = createInternalRequest(repoKey, path, originalRequest);
        return getFile(repoKey, path, res, req);
    }

    private Response getFile(String repoKey, String path, JerseyArtifactoryResponse res,
            InternalArtifactoryRequest req) {
        try {
            // downloadService writes status, headers and content into res. The ETag is added only
            // when HttpUtils reports that status as successful, so error responses pass through
            // untouched.
            downloadService.process(req, res);
            if (HttpUtils.isSuccessfulResponseCode(res.getStatus())) {
                setEtagFromResource(repoKey, path, res);
            }
            return res.build();
        } catch (RestException e) {
            return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
        } catch (Exception e) {
            return serverErrorResponse(repoKey, path, e);
        }
    }

    private InternalArtifactoryRequest createInternalRequest(String repoKey, String path,
            HttpServletRequest originalReq) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        InternalArtifactoryRequest req = new InternalArtifactoryRequest(repoPath, true);
        // Only If-None-Match and If-Modified-Since are copied from the client, which lets
        // conditional requests reach downloadService.
        HeadersUtils.addHeadersToRequest(originalReq, req, "If-None-Match", "If-Modified-Since");
        // A Range header is considered only for the "versions" file; HeadersUtils decides, using
        // gemsService, whether it can be added.
        if ("versions".equals(path)) {
            HeadersUtils.addRangeHeaderIfPossible(originalReq, req, repoKey, gemsService);
        }
        return req;
    }

    private void setEtagFromResource(String repoKey, String path, JerseyArtifactoryResponse res) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        // getFileInfo is called only after an existence check; if the path is missing, the
        // response is still returned, just without an ETag.
        if (repositoryService.exists(repoPath)) {
            FileInfo fileInfo = repositoryService.getFileInfo(repoPath);
            // The ETag value is the stored file's MD5 checksum.
            HeadersUtils.setEtag(res, fileInfo.getChecksumsInfo().getMd5());
        }
    }

    static Response serverErrorResponse(String repoKey, String path, Exception e) {
        String message = String.format(
                "Caught exception while attempting to handle Gem request for"
                        + " path %s:%s : %s",
                repoKey, path, e.getMessage());
        // The message is logged twice, at debug level with the stack trace and at error level
        // without it, and it is also returned as the 500 body.
        log.debug(message, e);
        log.error(message);
        return Response.serverError().entity(message).build();
    }
}
