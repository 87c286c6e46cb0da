// Stand-in for the server core: the Debian add-on as the core, the UI and the other add-ons reach it (through
// addonByType).
package org.talleto.addon.debian;

import org.talleto.addon.Addon;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.repo.RepoPath;

public interface DebianAddon extends Addon {

    /**
     * Recalculates the whole Debian index of a local or virtual repository, signing it with the passphrase.
     */
    void recalculateAll(RepoBaseDescriptor descriptor, String passphrase, boolean delayed);

    void calculateVirtualMetadataAfterInternalEvent(String virtualRepoKey, String distribution, String component,
            boolean delayed);

    boolean hasPrivateKey();

    boolean hasPublicKey();

    /**
     * What the UI shows of a .deb file.
     */
    DebianMetadataInfo getDebianMetadataInfo(RepoPath path);

    void calculateCachedDebianCoordinates(String repoKey);

    /**
     * Where the server's public signing key is downloaded from (the core's REST API, relative to the server's URL).
     */
    default String getPublicKeyDownloadTarget() {
        return "api/gpg/key/public";
    }
}
