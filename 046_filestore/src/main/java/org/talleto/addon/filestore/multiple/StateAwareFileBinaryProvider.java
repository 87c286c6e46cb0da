package org.talleto.addon.filestore.multiple;

import org.talleto.storage.binstore.service.FileBinaryProvider;

/**
 * Knows how to store it's internal state and decide for itself if it can continue working with no problems.
 */
public interface StateAwareFileBinaryProvider extends FileBinaryProvider {
    /**
     * Registers the listener that receives this provider's activation and deactivation callbacks.
     */
    public void setActivationListener(StateActivationListener listener);

    /**
     * Marks this provider as inactive.
     *
     * @param ex the failure that caused the deactivation
     */
    void markInactive(Exception ex);

    /**
     * Check if this provider is in state could be used or it already failed once and probably would fail continuously.
     *
     * @return true if this is an active state.
     */
    boolean isActive();
}
