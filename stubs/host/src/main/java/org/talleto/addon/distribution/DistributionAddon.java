// Stand-in for the server core: the distribution add-on interface: sends one stored artifact to a target server.
package org.talleto.addon.distribution;

import java.io.OutputStream;

import org.talleto.addon.Addon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.rest.distribution.bundle.models.FileSpec;

public interface DistributionAddon extends Addon {

    /**
     * @param delegateToken the token the target accepts (sent as a bearer token)
     * @param auth          the caller's own authorization
     */
    BasicStatusHolder distributeArtifact(FileSpec fileSpec, String delegateToken, String auth);

    /**
     * As distributeArtifact, writing its progress and its result (JSON) to the stream.
     */
    void distributeArtifactStreaming(String fileTransactionId, FileSpec fileSpec, String delegateToken, String auth,
            String checksum, OutputStream outputStream);
}
