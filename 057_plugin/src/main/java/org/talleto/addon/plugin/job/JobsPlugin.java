package org.talleto.addon.plugin.job;

import org.talleto.addon.plugin.Plugin;

/**
 * A plugin to manage job plugins.
 *
 */
public interface JobsPlugin extends Plugin {

    /**
     * Cancels every job scheduled by this plugin; wait says whether to block on each cancellation.
     */
    void cancelJobs(boolean wait);
}
