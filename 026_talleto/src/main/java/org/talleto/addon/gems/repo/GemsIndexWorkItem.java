/*
 * Work item that asks for a Gems index update in one repository. There are two kinds: a full
 * reindex, or an incremental change for a single gem tagged as add or delete with a timestamp.
 * Equality uses only the repo key, and the unique key is the repo key plus "/versions". So items
 * for one repo compare equal whatever their kind or artifact.
 */
package org.talleto.addon.gems.repo;

import javax.annotation.Nonnull;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.addon.gems.index.RepositoryIndexHandler;
import org.talleto.addon.gems.model.GemArtifactInfo;
import org.talleto.api.repo.WorkItem;

@Getter
@EqualsAndHashCode(of = "repoKey")
public class GemsIndexWorkItem extends WorkItem {
    private final String repoKey;
    private final GemArtifactInfo artifactInfo;
    private final EventType eventType;
    private final long timestamp;
    private final RepositoryIndexHandler indexHandler;
    private final IndexType indexType;

    /**
     * Full reindex: the artifact and event type stay null and the timestamp is -1, so consumers
     * must check indexType before reading them.
     */
    public GemsIndexWorkItem(String repoKey, RepositoryIndexHandler indexHandler) {
        this.repoKey = repoKey;
        this.indexHandler = indexHandler;
        this.indexType = IndexType.FULL;
        this.artifactInfo = null;
        this.eventType = null;
        this.timestamp = -1;
    }

    /**
     * Incremental update for one artifact. indexType is always INCREMENTAL here.
     */
    public GemsIndexWorkItem(String repoKey, GemArtifactInfo artifactInfo, EventType eventType, long timestamp,
                             RepositoryIndexHandler indexHandler) {
        this.repoKey = repoKey;
        this.artifactInfo = artifactInfo;
        this.eventType = eventType;
        this.timestamp = timestamp;
        this.indexHandler = indexHandler;
        this.indexType = IndexType.INCREMENTAL;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        return repoKey + "/versions";
    }

    public enum IndexType {
        FULL, INCREMENTAL
    }

    public enum EventType {
        ADD, DELETE;

        /**
         * Prefix used for this event: ADD gives "" and DELETE gives "-". Any value other than ADD
         * yields "-".
         */
        public String getSign() {
            if (ADD.equals(this)) {
                return "";
            } else {
                return "-";
            }
        }
    }
}
