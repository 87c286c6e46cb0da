// Stand-in for the server core: the service that keeps the server's state (starting, running, ...); the services
// that start after it name it.
package org.talleto.state.model;

import org.talleto.state.ArtifactoryServerState;

public interface ArtifactoryStateManager {

    ArtifactoryServerState getState();
}
