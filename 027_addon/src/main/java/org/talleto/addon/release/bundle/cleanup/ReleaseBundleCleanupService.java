package org.talleto.addon.release.bundle.cleanup;

import org.talleto.spring.ReloadableBean;

/**
 * Run the incomplete release bundle cleanup job, which removes un-completed bundles after a given time/
 */
public interface ReleaseBundleCleanupService extends ReloadableBean {
    /**
     * Cleans all incomplete release bundles
     */
    void cleanup();
}
