/*
 * Storage interceptor that refuses to delete a single path, or a whole repository, that the
 * release bundle service reports as related to a release bundle. Both checks build their own
 * message prefix and share one helper. That helper records a 403 error on the status holder rather
 * than throwing.
 */
package org.talleto.addon.release.bundle.interceptor;

import java.util.Date;

import org.apache.http.HttpStatus;
import org.talleto.api.release.bundle.ReleaseBundleService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReleaseBundleInterceptor extends StorageInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(ReleaseBundleInterceptor.class);

    @Autowired
    private ReleaseBundleService releaseBundleService;

    @Override
    public void assertDeletePathAllowed(RepoPath repoPath, MutableStatusHolder statusHolder) {
        String message = "Failed to delete '" + repoPath + "' because it is related to";
        assertPathNotRelatedToBundle(repoPath, message, statusHolder);
    }

    @Override
    public void assertDeleteRepoAllowed(String repoKey, MutableStatusHolder statusHolder) {
        String message = "Failed to delete repository '" + repoKey + "' because it contains artifact/s related to";
        // A path built from the key alone points at the repository itself, so one lookup covers
        // the whole repository.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        assertPathNotRelatedToBundle(repoPath, message, statusHolder);
    }

    private void assertPathNotRelatedToBundle(RepoPath repoPath, String message, MutableStatusHolder statusHolder) {
        // Paths in the _intransit repository skip the bundle lookup, so this rule never blocks
        // their deletion.
        if (repoPath.getRepoKey().equals("_intransit")) {
            log.debug("Skipping intransit repo");
            return;
        }

        long start = new Date().getTime();
        boolean bundleRelatedToPath = releaseBundleService.isRepoPathRelatedToBundle(repoPath);
        log.debug("Interceptor took: {}", new Date().getTime() - start);
        if (bundleRelatedToPath) {
            // The prefix ends in "related to", so the full text reads "Failed to delete '<path>'
            // because it is related to release bundle".
            statusHolder.error(message + " release bundle", HttpStatus.SC_FORBIDDEN, log);
        }
    }
}
