/*
 * Hooks into remote downloads for npm repositories. After a remote resource is fetched, it asks
 * NpmService for the npm metadata at the resource's response path, and it adds the public npm
 * registry to the default replication blacklist. shouldTakeAction limits the metadata step to
 * repositories of type Npm, and it skips paths under ".npm" and entries named "gitrefs".
 */
package org.talleto.addon.npm.repo.remote;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.npm.NpmService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.resource.RemoteRepoResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class NpmRemoteInterceptor implements RemoteRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(NpmRemoteInterceptor.class);

    private RepositoryService repoService;
    private NpmService npmService;

    @Autowired
    public NpmRemoteInterceptor(RepositoryService repoService, NpmService npmService) {
        this.repoService = repoService;
        this.npmService = npmService;
    }

    @Override
    public void afterRemoteDownload(RepoResource repoResource) {
        RepoPath resourcePath = repoResource.getResponseRepoPath();
        // Only RemoteRepoResource instances qualify. The value returned by getNpmMetadata is not
        // used here.
        if ((repoResource instanceof RemoteRepoResource) && shouldTakeAction(resourcePath)) {
            if (log.isDebugEnabled()) {
                log.debug("npm remote interceptor caching package metadata on path {}", resourcePath.toPath());
            }
            npmService.getNpmMetadata(resourcePath);
        }
    }

    private boolean shouldTakeAction(RepoPath resourcePath) {
        // A null descriptor, for example from an unknown repo key, makes this return false instead
        // of failing. Paths starting with ".npm" and resources named exactly "gitrefs" are
        // excluded even in Npm repositories.
        RepoDescriptor descriptor = repoService.localOrCachedRepoDescriptorByKey(resourcePath.getRepoKey());
        return descriptor != null && RepoType.Npm.equals(descriptor.getType()) &&
                !resourcePath.getPath().startsWith(".npm") && !StringUtils.equals("gitrefs", resourcePath.getName());
    }

    @Override
    public void addAdditionalDefaultUrlsToReplicationBlacklist(Set<String> defaultUrls) {
        // Changes the caller's set in place. Adding the URL a second time has no effect because a
        // Set ignores duplicates.
        defaultUrls.add("https://registry.npmjs.com");
    }
}
