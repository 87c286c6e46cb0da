/*
 * Receives notice when a state-aware provider becomes active or inactive.
 */
package org.talleto.addon.filestore.multiple;

public interface StateActivationListener {
    void activated(StateAwareFileBinaryProvider provider);
    void deactivated(StateAwareFileBinaryProvider provider, Exception ex);
}
