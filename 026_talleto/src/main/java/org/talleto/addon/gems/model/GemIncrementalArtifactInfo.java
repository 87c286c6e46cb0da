/*
 * Records a change to a gem version together with its event type and timestamp. Ordering goes by
 * timestamp, then by package name and version, then by the EventType's enum order.
 */
package org.talleto.addon.gems.model;

import javax.annotation.Nonnull;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.talleto.addon.gems.repo.GemsIndexWorkItem;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
public class GemIncrementalArtifactInfo implements Comparable<GemIncrementalArtifactInfo> {

    private final GemArtifactInfo artifactInfo;
    private final GemsIndexWorkItem.EventType eventType;
    private final long timestamp;

    @Override
    public int compareTo(@Nonnull GemIncrementalArtifactInfo o) {
        if (this == o) {
            return 0;
        }

        int res = Long.compare(timestamp, o.timestamp);
        if (res == 0) {
            res = artifactInfo.compareTo(o.artifactInfo);
        }

        if (res == 0) {
            // Because the event type breaks ties, a TreeSet can hold two events for the same
            // version at the same timestamp.
            res = eventType.compareTo(o.eventType);
        }
        return res;
    }
}
