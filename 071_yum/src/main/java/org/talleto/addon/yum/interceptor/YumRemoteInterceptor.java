package org.talleto.addon.yum.interceptor;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.yum.YumAddon;
import org.talleto.addon.yum.expirable.YumIndexChecker;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Intercept file downloads from Remote Yum repos.
 */
public class YumRemoteInterceptor implements RemoteRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(YumRemoteInterceptor.class);

    private AddonsManager addonsManager;

    @Autowired
    public YumRemoteInterceptor(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    /**
     * Intercept the result of the downloaded remote path.
     * If the downloaded path is for the repodata directory, trigger virtual calculation at the parent level if needed.
     * Conversely, if it's for a file within the repodata directory, then trigger calculation at the higher level.
     */
    @Override
    public void afterRemoteDownload(RepoResource remoteResource) {
        if (shouldTakeAction(remoteResource)) {
            RepoPath pathToCalculate = remoteResource.getRepoPath();
            log.debug("Yum remote interceptor handling path {}", pathToCalculate);
            // A path ending in "repodata/" is the directory itself, so its parent is the repo
            // level. Anything else is a file inside it, so go up two levels:
            // "a/repodata/repomd.xml" becomes "a".
            if (pathToCalculate.getPath().endsWith("repodata/")) {
                pathToCalculate = pathToCalculate.getParent();
            }
            else {
                // Guard against a path with no parent; then null is passed on as the path to
                // calculate.
                pathToCalculate = pathToCalculate.getParent() != null ? pathToCalculate.getParent().getParent() : pathToCalculate.getParent();
            }
            log.debug("yum remote interceptor triggering conditional virtual calculation for path {}", pathToCalculate);
            getYumAddon().invokeVirtualCalculationIfNeeded(pathToCalculate);
        }
    }

    private boolean shouldTakeAction(RepoResource remoteResource) {
        String path = remoteResource.getRepoPath().getPath();
        // Only repodata paths trigger anything, and ".sqlite" files never do.
        return YumIndexChecker.isRepoDataPath(path) && !path.contains(".sqlite");
    }

    private YumAddon getYumAddon() {
        // The addon is looked up on every call rather than held in a field.
        return addonsManager.addonByType(YumAddon.class);
    }
}
