// Stand-in for the server core (in this part, as it must see OpkgCalculationEvent): an Opkg calculation event as
// the cluster message carries it.
package org.talleto.addon.ha.message;

import org.talleto.addon.opkg.OpkgCalculationEvent;

public class OpkgEventCalculationRestModel {

    private final String repoKey;
    private final String path;
    private final String passphrase;
    private final boolean indexEntireRepo;
    private final long timestamp;

    public OpkgEventCalculationRestModel(OpkgCalculationEvent event) {
        this.repoKey = event.getRepoKey();
        this.path = event.getPath();
        this.passphrase = event.getPassphrase();
        this.indexEntireRepo = event.isIndexEntireRepo();
        this.timestamp = event.getTimestamp();
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getPath() {
        return path;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public boolean isIndexEntireRepo() {
        return indexEntireRepo;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
