package org.talleto.addon.opkg;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A request to write the Packages indices of a feed folder of a local Opkg repository (or of every feed folder, for
 * a whole-repository event), made at its timestamp (milliseconds) and signed with its passphrase when it has one.
 * Events order by their timestamp, then repository, path and kind; equal events ask for the same work.
 */
public class OpkgCalculationEvent implements Comparable<OpkgCalculationEvent> {

    private final String repoKey;
    private final String path;
    private final String passphrase;
    private final boolean indexEntireRepo;
    private long timestamp;

    public OpkgCalculationEvent(String repoKey, String path, @Nullable String passphrase, boolean indexEntireRepo) {
        this(repoKey, passphrase, System.currentTimeMillis(), indexEntireRepo, path);
    }

    public OpkgCalculationEvent(String repoKey, @Nullable String passphrase, long timestamp, boolean indexEntireRepo,
            String path) {
        this.repoKey = repoKey;
        this.path = path;
        this.passphrase = passphrase;
        this.indexEntireRepo = indexEntireRepo;
        this.timestamp = timestamp;
    }

    public static OpkgCalculationEvent indexEntireRepoEvent(String repoKey, @Nullable String passphrase) {
        return new OpkgCalculationEvent(repoKey, "", passphrase, true);
    }

    public String getRepoKey() {
        return repoKey;
    }

    public String getPath() {
        return path;
    }

    @Nullable
    public String getPassphrase() {
        return passphrase;
    }

    public boolean isIndexEntireRepo() {
        return indexEntireRepo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public int compareTo(OpkgCalculationEvent other) {
        int result = Long.compare(timestamp, other.timestamp);
        if (result == 0) {
            result = repoKey.compareTo(other.repoKey);
        }
        if (result == 0) {
            result = path.compareTo(other.path);
        }
        return result != 0 ? result : Boolean.compare(indexEntireRepo, other.indexEntireRepo);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OpkgCalculationEvent)) {
            return false;
        }
        OpkgCalculationEvent other = (OpkgCalculationEvent) o;
        return indexEntireRepo == other.indexEntireRepo && repoKey.equals(other.repoKey) && path.equals(other.path)
                && Objects.equals(passphrase, other.passphrase);
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, path, passphrase, indexEntireRepo);
    }

    @Override
    public String toString() {
        return "OpkgCalculationEvent{" + repoKey + ":" + path + (indexEntireRepo ? ", entire repository" : "") + "}";
    }
}
