/*
 * Picks the fetcher that will serve a Go project's files, based on the git provider set in the VCS
 * configuration. For the GitHub provider it first resolves the project's go-get import path. On
 * github.com, when a flag is set, it builds the path directly; otherwise it requests the go-get
 * page through the remote repository. The result must pass the repository URL check and the work
 * context's allowed import prefixes, and its repo root or prefix then selects a gopkg.in, Google
 * source, cloud Google source or GitHub fetcher. The registry provider gets a registry fetcher,
 * while custom, Bitbucket, unresolved and unknown cases yield null.
 */
package org.talleto.addon.go.repo.remote.fetcher;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.go.GoGitProvider;
import org.talleto.addon.go.repo.remote.fetcher.git.CloudGoogleSourceFetcher;
import org.talleto.addon.go.repo.remote.fetcher.git.GoGithubFetcher;
import org.talleto.addon.go.repo.remote.fetcher.git.GoGoogleSourceFetcher;
import org.talleto.addon.go.repo.remote.fetcher.git.GopkgInFetcher;
import org.talleto.addon.go.repo.remote.fetcher.registry.GoRemoteRegistryFetcher;
import org.talleto.addon.go.repomd.GoPackageWorkContext;
import org.talleto.addon.vcs.rest.VcsRemoteHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.common.PathMatcher;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.indexer.GoGetImportPathsReader;
import org.jalrenor.repomd.go.model.GoGetImportPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates suitable fetcher for a given project
 */
public class GoFetcherFactory {
    private static final Logger log = LoggerFactory.getLogger(GoFetcherFactory.class);
    private final static String BITBUCKET_HOST = "bitbucket.org";
    private final static String GITHUB_HOST = "github.com";
    private final String projectName;
    private final String httpRepoUrl;
    /**
     * Its id is used to find the remote repository for go-get requests, and its work context must
     * be a GoPackageWorkContext because it supplies the allowed import prefixes.
     */
    private final Repo<? extends GoWorkContext> repo;
    private final InternalRepositoryService repoService;
    private final PropertiesService propertiesService;
    private final DownloadService downloadService;
    private final VcsGitConfiguration gitConfig;

    public GoFetcherFactory(Repo<? extends GoWorkContext> repo, String projectName, String httpRepoUrl,
                            VcsGitConfiguration gitConfig, InternalRepositoryService repoService,
                            PropertiesService propertiesService, DownloadService downloadService) {
        this.downloadService = downloadService;
        this.repoService = repoService;
        this.propertiesService = propertiesService;
        this.projectName = projectName;
        this.httpRepoUrl = httpRepoUrl;
        this.gitConfig = gitConfig;
        this.repo = repo;
    }

    @Nullable
    public GoRemoteFetcher getRemoteFetcher() {
        // The null handler is passed unchanged to the git-based fetchers; the registry fetcher
        // never receives one.
        return getRemoteFetcher(null);
    }

    @Nullable
    public GoRemoteFetcher getRemoteFetcher(VcsRemoteHandler vcsRemoteHandler) {
        switch (gitConfig.getProvider()) {
            case CUSTOM:
                log.warn("Custom git provider is unsupported in this version.");
                return null;
            case GITHUB:
                // Null here means the go-get lookup was blocked, failed, or returned a repo root
                // that does not match this repository's URL.
                GoGetImportPath importPath = getProjectDownloadPath(httpRepoUrl);
                if (importPath != null) {
                    String projectUrl = importPath.getRepoRoot();
                    // The order of checks decides the fetcher: gopkg.in wins over Google source,
                    // and the cloud Google source test looks at the import prefix rather than the
                    // repo root. Anything else falls through to the GitHub fetcher.
                    if (projectUrl.contains(GoGitProvider.Gopkgin.getPrefix())) {
                        return new GopkgInFetcher(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
                    }

                    if (projectUrl.contains(GoGitProvider.GoGoogleSource.getPrefix())) {
                        return new GoGoogleSourceFetcher(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
                    }

                    if (importPath.getPrefix().contains(GoGitProvider.CloudGoogleSource.getPrefix())) {
                        return new CloudGoogleSourceFetcher(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
                    }

                    return new GoGithubFetcher(projectName, projectUrl, repoService, propertiesService, downloadService, gitConfig, vcsRemoteHandler);
                } else {
                    log.debug("couldn't get a valid project source path, can't continue");
                }
                // Breaking out of the switch reaches the final return, so an unresolved import
                // path gives null just like the unsupported providers.
                break;

            case BITBUCKET:
                log.warn("Bitbucket is unsupported in this version.");
                return null;
            case ARTIFACTORY:
                // The registry fetcher works from the repository URL alone and takes neither the
                // git configuration nor the VCS handler.
                return new GoRemoteRegistryFetcher(projectName, repoService, propertiesService, downloadService, httpRepoUrl);
            default:
                break;
        }
        return null;
    }

    private GoGetImportPath getProjectDownloadPath(String httpRepoUrl) {
        GoGetImportPath importPath = getPackageSourceDownloadUrls();
        if (importPath == null) {
            return null;
        }
        // Accept the import path only if its repo root matches the repository URL,
        // or if it points to a known vanity host while the repository URL is on GitHub.
        if (importPath.getRepoRoot().contains(httpRepoUrl)) {
            return importPath;
        }
        if (httpRepoUrl.contains(GoGitProvider.Github.getPrefix()) &&
                (importPath.getRepoRoot().contains(GoGitProvider.GoGoogleSource.getPrefix())
                        || importPath.getRepoRoot().contains(GoGitProvider.Gopkgin.getPrefix())
                        || importPath.getPrefix().contains(GoGitProvider.CloudGoogleSource.getPrefix()))
        ) {
            return importPath;
        }

        return null;
    }

    private GoGetImportPath getPackageSourceDownloadUrls() {
        String[] projectPathParts = projectName.split("/");
        if (ConstantValues.goSkipGithubGetImportPathRequest.getBoolean() && projectPathParts.length > 2 && GITHUB_HOST.equals(projectPathParts[0])) {
            String prefix = String.join("/", projectPathParts[0], projectPathParts[1], projectPathParts[2]);
            if (!externalLinkIsAllowed(prefix)) {
                log.debug("external link for getting package source url could not be constructed.");
                return null;
            }
            String repoRoot = "https://" + prefix + ".git";
            return new GoGetImportPath(prefix, "git", repoRoot);
        }
        log.debug("getting package source remote url");
        // Null when the host is Bitbucket, which externalLinkIsAllowed then rejects as blank.
        String externalLink = goGetImportUrl(projectPathParts);
        if (externalLinkIsAllowed(externalLink)) {
            // The GET goes through the remote repository looked up by this repo's id, and
            // try-with-resources closes the response. Any failure, including a missing remote
            // repository, is logged and turns into null.
            try (CloseableHttpResponse response = getRepo().executeMethod(new HttpGet(externalLink))) {
                return GoGetImportPathsReader.getGoGetOneImportPaths(response.getEntity().getContent());
            } catch (Exception e) {
                log.error("Failed to parse go-get metadata at '{}' : {}", projectName, e.getMessage());
                log.debug("", e);
            }
        } else {
            log.debug("external link for getting package source url could not be constructed.");
        }
        return null;
    }

    private boolean externalLinkIsAllowed(String externalLink) {
        // Checked before the work context is read, so a null link never reaches the prefix match.
        if (StringUtils.isBlank(externalLink)) {
            return false;
        }

        GoWorkContext workContext = repo.getWorkContext();

        // Throws IllegalStateException for other work context types, and that exception is not
        // caught by the callers in this class.
        List<String> allowedImportPrefixes = castToGoPackageWorkContext(workContext).getAllowedImportPrefixes();
        // A null list disables external lookups entirely. An empty list also rejects every link,
        // because anyMatch on an empty stream is false.
        if (allowedImportPrefixes == null) {
            log.debug("Virtual repo {} has disabled external dependency resolution.", repo.getId());
            return false;
        }

        // Match import paths with the allowed prefixed - prevent user from generating query to external sources,
        // which not specified in the registration of the repository.
        return allowedImportPrefixes.stream().anyMatch(pattern -> PathMatcher.matches(pattern, externalLink));
    }

    private GoPackageWorkContext castToGoPackageWorkContext(GoWorkContext workContext) {
        if (workContext instanceof GoPackageWorkContext) {
            return (GoPackageWorkContext) workContext;
        }
        throw new IllegalStateException("Couldn't cast an object to " + GoPackageWorkContext.class.getSimpleName());
    }

    private String goGetImportUrl(String[] projectPathParts) {
        String urlScheme = "https://";
        if (projectPathParts[0].equals(BITBUCKET_HOST)) {
            log.warn("Bitbucket is currently unsupported.");
            return null;
        }
        if (projectPathParts[0].equals(GITHUB_HOST) && projectPathParts.length > 3) {
            // request for a sub project, in go we're looking for the package root entity on github
            return urlScheme + projectPathParts[0] + "/" + projectPathParts[1] + "/" + projectPathParts[2];
        }
        if (projectName.contains("cloud.google.com")) {
            return urlScheme + projectName + "/?go-get=1";
        }
        return urlScheme + projectName + "?go-get=1";
    }

    private HttpRepo getRepo() {
        RemoteRepo remoteRepo = repoService.remoteRepositoryByKey(repo.getId());
        if (remoteRepo != null) {
            // A remote repository that is not an HttpRepo fails here with ClassCastException,
            // which the go-get caller catches and logs.
            return (HttpRepo) remoteRepo;
        }
        throw new IllegalArgumentException(repo.getId() + " is not a remote repository");
    }
}
