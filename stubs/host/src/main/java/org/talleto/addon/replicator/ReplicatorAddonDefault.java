// Stand-in for the server core: its default (unlicensed) replicator add-on, which registers no replicator.
package org.talleto.addon.replicator;

import org.springframework.stereotype.Component;
import org.talleto.api.replicator.ReplicatorRegistrationRequest;
import org.talleto.api.replicator.ReplicatorRegistrationResponse;
import org.talleto.rest.exception.ForbiddenWebAppException;

@Component
public class ReplicatorAddonDefault implements ReplicatorAddon {

    @Override
    public ReplicatorRegistrationResponse register(ReplicatorRegistrationRequest registrationRequest) {
        throw new ForbiddenWebAppException("Replicator registration is not available without a licence");
    }

    @Override
    public String getExternalUrl() {
        return null;
    }

    @Override
    public void reCreateReplicatorConfigFile() {
    }

    @Override
    public ReplicatorDetails getReplicatorDetails() {
        return null;
    }
}
