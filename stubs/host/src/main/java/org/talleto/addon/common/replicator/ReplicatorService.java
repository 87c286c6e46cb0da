// Stand-in for the server core: the registered binary replicator and the settings file of the bundled one.
package org.talleto.addon.common.replicator;

import java.io.IOException;

import org.talleto.addon.replicator.ReplicatorDetails;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;

public interface ReplicatorService {

    /**
     * Records the replicator of the request (it replaces the one registered before) and answers its details.
     */
    ReplicatorDetails register(ReplicatorRegistrationRequest request);

    /**
     * The URL other servers reach the registered replicator at, or null when none is registered.
     */
    String getExternalUrl();

    /**
     * The registered replicator, or null.
     */
    ReplicatorDetails getReplicatorDetails();

    boolean hasActiveReplicator();

    /**
     * Whether the server runs the replicator bundled in its home (setting replicator.local.enabled).
     */
    boolean isLocalReplicatorEnabled();

    /**
     * Writes the bundled replicator's settings file when the bundled replicator is enabled and the file is not there.
     */
    void createReplicatorConfigFile() throws IOException;

    /**
     * The replicator registered on another server (GET <url>/api/replicator with the token).
     */
    org.talleto.api.replicator.ReplicatorDetailsResponse fetchRemoteReplicatorDetails(String targetUrl,
            String token);

    /**
     * Has this server's replicator send the file to the target's replicator (the closest blob there is the base of the
     * transfer); the size sent.
     */
    Long replicate(String targetBlobInfo, String localBlobInfo, String targetPath, String targetReplicatorUrl,
            String auth, String token, String writerId, String targetReplicatorVersion, String fileTransactionId);
}
