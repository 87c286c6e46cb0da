// Stand-in for the server core: the replicator add-on as the core's REST routes call it (registration of the binary
// replicator side-car, its settings file).
package org.talleto.addon.replicator;

import java.io.IOException;

import org.talleto.addon.Addon;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;
import org.talleto.api.replicator.ReplicatorRegistrationResponse;

public interface ReplicatorAddon extends Addon {

    ReplicatorRegistrationResponse register(ReplicatorRegistrationRequest registrationRequest);

    String getExternalUrl();

    void reCreateReplicatorConfigFile() throws IOException;

    ReplicatorDetails getReplicatorDetails();
}
