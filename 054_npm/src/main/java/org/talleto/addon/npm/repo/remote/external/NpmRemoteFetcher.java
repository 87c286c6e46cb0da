/*
 * Base class for downloading an external npm dependency into the remote repository named by the
 * virtual repository's external dependencies settings. fetch first checks that the feature is
 * enabled, that a remote repo is set, and that the dependency URL passes the include patterns. It
 * then sends an internal, non-redirecting request for the subclass's getRepoPath, using
 * getAlternativeRemoteDownloadUrl as the source. On a 200 response it writes an externalUrl
 * property onto the matching path in the "-cache" repository under a system work context.
 * Subclasses supply the three abstract methods.
 */
package org.talleto.addon.npm.repo.remote.external;

import java.util.List;

import org.talleto.addon.npm.NpmService;
import org.talleto.addon.npm.repomd.NpmArtifactoryService;
import org.talleto.addon.npm.repomd.NpmPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.ExternalDependenciesConfig;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.request.InternalArtifactoryResponse;
import org.talleto.util.CollectionUtils;
import org.jalrenor.common.PathMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class NpmRemoteFetcher {
    private static final Logger log = LoggerFactory.getLogger(NpmRemoteFetcher.class);

    protected final String virtualKey;
    protected final ExternalDependenciesConfig externalDependencies;
    protected final RepositoryService repoService;
    protected final PropertiesService propertiesService;
    protected final NpmService npmService;

    /**
     * Services come from ContextHelper rather than injection, so the application context must
     * already be available when a fetcher is built.
     */
    public NpmRemoteFetcher(VirtualRepoDescriptor virtualRepoDescriptor) {
        this.virtualKey = virtualRepoDescriptor.getKey();
        this.externalDependencies = virtualRepoDescriptor.getExternalDependencies();
        this.repoService = ContextHelper.get().getRepositoryService();
        this.propertiesService = ContextHelper.get().beanForType(PropertiesService.class);
        this.npmService = ContextHelper.get().beanForType(NpmService.class);
    }

    public boolean fetch() {
        // If any of these three settings is missing or switched off, fetch returns false without
        // logging.
        if (externalDependencies == null) {
            return false;
        }

        if (!externalDependencies.isEnabled()) {
            return false;
        }

        if (externalDependencies.getRemoteRepo() == null) {
            return false;
        }

        // A null or empty pattern list accepts every URL.
        if (!acceptedByPatterns()) {
            log.warn("External dependency '{}' rejected by the repository '{}' include patterns", getDependencyUrl(), virtualKey);
            return false;
        }

        // getRepoPath and the alternative URL are requested only after the checks, so a
        // remoteRepoKey() call inside them can rely on a non-null remote repo.
        RepoPath repoPath = getRepoPath();
        // ensure the request will be processed locally (no redirect)
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        req.setAlternativeRemoteDownloadUrl(getAlternativeRemoteDownloadUrl());
        req.setReplaceHeadRequestWithGet(true);

        InternalArtifactoryResponse res = new InternalArtifactoryResponse();

        try {
            ContextHelper.get().beanForType(DownloadService.class).process(req, res);
            // Any status other than 200, including other 2xx codes, counts as failure, and no
            // property is written.
            if (res.getStatus() == 200) {
                attachProperties(repoPath);
                return true;
            }
        } catch (Exception e) {
            log.warn("Could not download to '{}': {}", repoPath, e.getMessage());
            log.debug("Could not download to '" + repoPath + "'", e);
        }
        return false;
    }

    private boolean acceptedByPatterns() {
        List<String> patterns = externalDependencies.getPatterns();
        if (CollectionUtils.isNullOrEmpty(patterns)) {
            return true;
        }

        // getDependencyUrl is called for each pattern tested and matched with PathMatcher. The
        // first match ends the scan.
        return patterns.stream().anyMatch(pattern -> PathMatcher.matches(pattern, getDependencyUrl()));
    }

    private void attachProperties(RepoPath repoPath) {
        // The property goes onto the same path in the repository whose key is the remote key plus
        // "-cache". For example, "npm-remote" becomes "npm-remote-cache".
        RepoPath cacheRepoPath = RepoPathFactory.create(repoPath.getRepoKey() + "-cache", repoPath.getPath());
        Properties existingProperties = propertiesService.getProperties(cacheRepoPath);
        // Adds the dependency URL under externalUrl to the properties already present on that
        // path.
        existingProperties.put("externalUrl", getDependencyUrl());

        setPropertiesAsSystem(cacheRepoPath, existingProperties);
    }

    /**
     * The system flag is set only around setProperties. The finally block clears it and shuts down
     * the context's thread pool even when setting fails.
     */
    private void setPropertiesAsSystem(RepoPath cacheRepoPath, Properties setProperties) {
        NpmPackageWorkContext context = new NpmPackageWorkContext(cacheRepoPath);

        NpmArtifactoryService repo = new NpmArtifactoryService(context, cacheRepoPath.getRepoKey());

        try {
            repo.getWorkContext().setSystem();
            propertiesService.setProperties(cacheRepoPath, setProperties, true);
        } finally {
            repo.getWorkContext().unsetSystem();
            repo.getWorkContext().shutdownThreadPool();
        }
    }

    /**
     * Precondition: a remote repo is configured. If getRemoteRepo() returns null, this throws
     * NullPointerException.
     */
    protected String remoteRepoKey() {
        return externalDependencies.getRemoteRepo().getKey();
    }

    public abstract RepoPath getRepoPath();

    protected abstract String getAlternativeRemoteDownloadUrl();

    protected abstract String getDependencyUrl();

    public ExternalDependenciesConfig getExternalDependencies() {
        return externalDependencies;
    }
}
