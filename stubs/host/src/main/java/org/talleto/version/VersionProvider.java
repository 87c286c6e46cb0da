// Stand-in for the server core: the version this server runs.
package org.talleto.version;

public class VersionProvider {

    private final CompoundVersionDetails running;

    public VersionProvider(CompoundVersionDetails running) {
        this.running = running;
    }

    public CompoundVersionDetails getRunning() {
        return running;
    }
}
