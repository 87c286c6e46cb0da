/*
 * Rewrites the spec index of a repository right after it is downloaded from a remote source. Each
 * download is checked, and only a downloaded master spec archive held by a local or cache repo is
 * passed to the CocoaPods service for modification.
 */
package org.talleto.addon.cocoapods.repo.interceptor;

import org.talleto.addon.cocoapods.CocoaPodsService;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class CocoaPodsRemoteInterceptor implements RemoteRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsRemoteInterceptor.class);

    private CocoaPodsService podsService;
    private InternalRepositoryService repoService;

    @Autowired
    public CocoaPodsRemoteInterceptor(CocoaPodsService podsService, InternalRepositoryService repoService) {
        this.podsService = podsService;
        this.repoService = repoService;
    }

    @Override
    public void afterRemoteDownload(RepoResource remoteResource) {
        // The same repo path that was downloaded is handed to the service, which modifies the
        // stored index in place.
        if (shouldWriteIndex(remoteResource.getRepoPath())) {
            log.debug("Remote index was downloaded on repo {} - modifying it.", remoteResource.getRepoPath().getRepoKey());
            podsService.modifyIndex(remoteResource.getRepoPath());
        }
    }

    private boolean shouldWriteIndex(RepoPath path) {
        LocalRepo cacheRepo = repoService.localOrCachedRepositoryByKey(path.getRepoKey());
        // The match is a substring test, so any path containing ".specs/master.tar.gz" qualifies.
        // The repo type is not checked here.
        return cacheRepo != null && path.getPath().contains(".specs/master.tar.gz");
    }
}
