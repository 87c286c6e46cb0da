/*
 * Serves Go module proxy requests (version lists, latest version, info, mod and zip) and Go
 * checksum database requests for remote repositories. Package pulls first look in the companion
 * "<key>-cache" repository, then fall back to a fetcher that GoFetcherFactory builds from the
 * remote URL and its git configuration. When RemoteRepositoryUtils.shouldDelegateToCache holds,
 * version queries are answered by GoLocalRepoHandler against the cache repository, and package
 * pulls return 404 after a cache miss. Checksum database requests go through downloadService with
 * a remote URL taken from the override setting, the known-proxy map or sum.golang.org. Publishing
 * is refused.
 */
package org.talleto.addon.go.repo.remote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.common.utils.RemoteRepositoryUtils;
import org.talleto.addon.go.repo.remote.fetcher.GoFetcherFactory;
import org.talleto.addon.go.repo.remote.fetcher.GoRemoteFetcher;
import org.talleto.addon.go.repomd.GoPackageWorkContext;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.config.RepoConfigDefaultValues;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.HttpUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.jalrenor.repomd.go.rest.handler.GoRepoHandler;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles Go requests for remote repositories.
 */
@Component
public class GoRemoteRepoHandler implements GoRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(GoRemoteRepoHandler.class);

    /**
     * Injected services used by every handler method; the repository, properties and download
     * services are also passed on to each GoFetcherFactory.
     */
    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private VcsRemoteHandler vcsRemoteHandler;

    @Autowired
    private DownloadService downloadService;

    /**
     * Known public Go proxies and their checksum databases; each proxy URL is paired with its
     * sumdb URL in goProxiesDefaults.
     */
    private static final String GOPROXY_URL = "https://proxy.golang.org/";
    private static final String GOLANG_SUMDB = "https://sum.golang.org/";
    private static final String GOPROXY_CN_URL = "https://goproxy.cn/";
    private static final String GOLANG_CN_SUMDB = "https://goproxy.cn/sumdb/sum.golang.org/";
    /**
     * Static map filled by the constructor; putting the same two entries again on each
     * construction leaves it unchanged.
     */
    private static final Map<String, String> goProxiesDefaults = Maps.newHashMap();
    /**
     * Sumdb URLs that isGoSumDbSupported accepts without probing the remote "supported" endpoint.
     */
    private static final Set<String> TRUSTED_GOSUMDB_URL = Sets.newHashSet(GOLANG_SUMDB, GOLANG_CN_SUMDB,
            RepoConfigDefaultValues.DefaultUrl.GO.getUrl());

    /**
     * Registers proxy-to-sumdb pairs, with trailing slashes, so getGoSumDbOverrideUrl can match a
     * slash-terminated repository URL.
     */
    public GoRemoteRepoHandler() {
        goProxiesDefaults.put(GOPROXY_URL, GOLANG_SUMDB);
        goProxiesDefaults.put(GOPROXY_CN_URL, GOLANG_CN_SUMDB);
    }

    @Override
    public Response pullVersion(Repo<GoWorkContext> repo, String projectName, String version,
                                GoRequestContext context) {
        // Zip archive pull; shares the cache-then-fetcher path with info and mod.
        return pullPackage(repo, projectName, version, context, GoFileType.ZIP);
    }

    @Override
    public Response listProjectVersions(Repo<GoWorkContext> repo, String projectName, GoRequestContext context) {
        // The key must belong to a remote repository backed by HttpRepo, or the cast fails.
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            // Rebinds repo to a context for "<key>-cache", so the local handler lists only the
            // versions already cached.
            repo = createGoRepoContext(httpRepo.getKey() + "-cache", context.httpRequest);
            return new GoLocalRepoHandler().listProjectVersions(repo, projectName, context);
        }

        // This call passes vcsRemoteHandler to getRemoteFetcher, unlike pullPackage. A null
        // fetcher means no source fits this project and maps to 404.
        GoRemoteFetcher fetcher = new GoFetcherFactory(repo, projectName, httpRepo.getUrl(), getRepoGitConfig(httpRepo),
                repoService, propertiesService, downloadService).getRemoteFetcher(vcsRemoteHandler);
        if (fetcher == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The request's HTTP method is passed to the fetcher along with the repository.
        return fetcher.pullListOfVersions(httpRepo, context.httpRequest.getMethod());
    }

    @Override
    public Response versionInfo(Repo<GoWorkContext> repo, String projectName, String version,
                                GoRequestContext context) {
        return pullPackage(repo, projectName, version, context, GoFileType.INFO);
    }

    @Override
    public Response pullMod(Repo<GoWorkContext> repo, String projectName, String version, GoRequestContext context) {
        return pullPackage(repo, projectName, version, context, GoFileType.MOD);
    }

    @Override
    public boolean isGoSumDbSupported(String repoKey) {
        // When the global switch is off, the repository is reported as unsupported without any
        // lookup.
        if (!ConstantValues.goSumDbEnabled.getBoolean()) {
            return false;
        }
        // A null result, such as an Artifactory-provider repository whose URL is not in
        // goProxiesDefaults, is not in the trusted set, so it falls through to the probe.
        String goSumDBUrl = getGoSumDbOverrideUrl(repoKey);
        if (TRUSTED_GOSUMDB_URL.contains(goSumDBUrl)) {
            log.debug("Go SumDb is on trusted SumDb providers, skipping validations.");
            return true;
        }
        // Probes "<sumdb>/supported" through the repository; only a 200 status counts as
        // supported, and try-with-resources closes the response.
        try (Response response = downloadGoSumDbFromPath(repoKey, "supported")) {
            log.trace("GoSum supported URL returned {}", response.getStatus());
            return response.getStatus() == 200;
        }
    }

    @Override
    public Response lookupGoSumDb(String repoKey, String projectName, String version) {
        return downloadGoSumDbFromPath(repoKey, "lookup/" + projectName + "@" + version);
    }

    @Override
    public Response goSumDbTile(String repoKey, String tile) {
        return downloadGoSumDbFromPath(repoKey, "tile/" + tile);
    }

    private Response downloadGoSumDbFromPath(String repoKey, String path) {
        // Stores results under "sumdb/sum.golang.org/" in the repository itself, whatever remote
        // URL is used. Redirects are disabled for the internal request.
        RepoPath repoPath = RepoPathFactory.create(repoKey, "sumdb/sum.golang.org/" + GoUtils.encodeName(path));
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestDisableRedirect(
                repoPath);
        String goSumDbUrl = getGoSumDbOverrideUrl(repoKey);
        // Without an override URL the request goes to the repository's own remote URL.
        if (goSumDbUrl != null) {
            log.debug("Overriding GoSum {}:{} URL with {}", repoKey, path, goSumDbUrl);
            req.setAlternativeRemoteDownloadUrl(goSumDbUrl + GoUtils.encodeName(path));
        }
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            downloadService.process(req, res);
            return res.build();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // An exception whose message is exactly "Gone" becomes 410; every other failure
            // becomes 400 and is logged at error level.
            if ("Gone".equals(e.getMessage())) {
                return Response.status(410).build();
            }
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
    }

    private String getGoSumDbOverrideUrl(String repoKey) {
        // A non-blank global override wins over any per-repository choice.
        String overrideUrl = PathUtils.addTrailingSlash(ConstantValues.goSumDbUrlOverride.getString());
        if (StringUtils.isNotBlank(overrideUrl)) {
            return overrideUrl;
        }

        // Artifactory git providers map known Go proxies to their sumdb; otherwise use the default GoSumDb url.
        RemoteRepoDescriptor repo = repoService.remoteRepoDescriptorByKey(repoKey);
        // Each link of the VCS chain is null-checked, so repositories without git settings count
        // as not Artifactory.
        boolean isArtifactory = repo.getVcs() != null && repo.getVcs().getGit() != null &&
                repo.getVcs().getGit().getProvider() == VcsGitProvider.ARTIFACTORY;
        if (isArtifactory) {
            String goRepoUrl = PathUtils.addTrailingSlash(repo.getUrl());
            // Returns null when the slash-terminated URL is not one of the two known proxies;
            // callers then skip the override or run the probe.
            return goProxiesDefaults.get(goRepoUrl);
        }
        return GOLANG_SUMDB;
    }

    private Response pullPackage(Repo<GoWorkContext> repo, String projectName, String version, GoRequestContext context, GoFileType fileType) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        try {
            // A cached response is used only when its status is a success or a redirect. Other
            // statuses, RestException and IOException are logged and the remote path is tried
            // instead.
            Response cacheResponse = responseFromCache(httpRepo.getKey(), projectName, version, context, fileType);
            if (cacheResponse != null && HttpUtils.isSuccessOrRedirectResponseCode(cacheResponse.getStatus())) {
                return cacheResponse;
            }
        } catch (RestException e) {
            log.debug("Received status {} from cache", e.getStatusCode());
            log.trace("", e);
        } catch (IOException e) {
            log.debug("Unable to read from cache", e);
        }

        // In cache-delegation mode nothing is fetched from the remote, so a cache miss is final.
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Built without vcsRemoteHandler, unlike the listing methods.
        GoRemoteFetcher fetcher = new GoFetcherFactory(repo, projectName, httpRepo.getUrl(), getRepoGitConfig(httpRepo),
                repoService, propertiesService, downloadService).getRemoteFetcher();
        if (fetcher == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Any file type other than MOD or INFO, ZIP included, is served by pullVersion.
        switch (fileType) {
            case MOD:
                return fetcher.pullMod(repo.getId(), version);
            case INFO:
                return fetcher.versionInfo(httpRepo, version, context.httpRequest.getMethod());
            default:
                return fetcher.pullVersion(repo.getId(), version);
        }
    }

    @Override
    public Response putOrUpdatePackage(Repo<GoWorkContext> repo, GoRequestContext context, String filePath) {
        // Remote repositories are read-only for Go; this method never returns normally.
        log.warn("Unable to update/publish a go package into a remote repository '{}'.", repo.getId());
        throw new BadRequestException("Unable to publish go package into a remote repository.");
    }

    @Override
    public Response latestProjectVersion(Repo<GoWorkContext> repo, String projectName, GoRequestContext context) {
        HttpRepo httpRepo = (HttpRepo) repoService.remoteRepositoryByKey(repo.getId());
        // Same cache delegation as listProjectVersions, with latestProjectVersion from the local
        // handler.
        if (RemoteRepositoryUtils.shouldDelegateToCache(httpRepo)) {
            repo = createGoRepoContext(httpRepo.getKey() + "-cache", context.httpRequest);
            return new GoLocalRepoHandler().latestProjectVersion(repo, projectName, context);
        }

        GoRemoteFetcher fetcher = new GoFetcherFactory(repo, projectName, httpRepo.getUrl(), getRepoGitConfig(httpRepo),
                repoService, propertiesService, downloadService).getRemoteFetcher(vcsRemoteHandler);
        if (fetcher == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return fetcher.pullLatestVersion(httpRepo, context.httpRequest.getMethod());
    }

    private Response responseFromCache(String repoKey, String projectName, String version, GoRequestContext context, GoFileType fileType)
            throws IOException {
        // Builds the standard module path, e.g. "github.com/a/b" and "v1.2.3" give
        // "github.com/a/b/@v/v1.2.3" followed by the file type's extension.
        RepoPath repoPath = RepoPathFactory.create(repoKey + "-cache",
                projectName + "/@v/" + version + fileType.extension);
        if (!repoService.exists(repoPath)) {
            // With path fallback on, a missing exact path is resolved by the local handler's own
            // lookup in the cache repository. A file type outside the three cases drops through
            // the switch and returns null.
            if (ConstantValues.goAllowPathFallback.getBoolean()) {
                Repo<GoWorkContext> repo = createGoRepoContext(repoKey + "-cache", context.httpRequest);
                switch (fileType) {
                    case MOD:
                        return new GoLocalRepoHandler().pullMod(repo, projectName, version, context);
                    case INFO:
                        return new GoLocalRepoHandler().versionInfo(repo, projectName, version, context);
                    case ZIP:
                        return new GoLocalRepoHandler().pullVersion(repo, projectName, version, context);
                }
            }
            // Null tells pullPackage there was no cache hit, so it goes on to the remote fetcher.
            return null;
        }

        // Unlike sumdb requests, cache reads allow redirects, which pullPackage accepts as a
        // usable response.
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(repoPath);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        downloadService.process(req, res);
        return res.build();
    }
    /**
     * Wraps a repository key and the current HTTP request into the Repo context that
     * GoLocalRepoHandler expects; the raw cast lets ArtifactoryService be returned as
     * Repo<GoWorkContext>.
     */
    private Repo<GoWorkContext> createGoRepoContext(String repoKey, HttpServletRequest httpRequest) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        GoPackageWorkContext goPackageWorkContext = new GoPackageWorkContext(repoPath, httpRequest);
        return (Repo) new ArtifactoryService(goPackageWorkContext, repoKey);
    }

    private VcsGitConfiguration getRepoGitConfig(HttpRepo httpRepo) {
        // Expects an HttpRepoDescriptor with a VCS configuration, since getVcs() is dereferenced
        // without a null check; the git configuration itself may be null and is passed to the
        // factory as is.
        return ((HttpRepoDescriptor) httpRepo.getDescriptor()).getVcs().getGit();
    }
}
