package org.talleto.addon.npm;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.talleto.api.repo.WorkItem;
import org.talleto.fs.FileInfo;
import org.jalrenor.repomd.npm.NpmIndexEvent;

//equals() and hashCode() are written by hand, hence only @Setter, @Getter
// and @ToString from lombok
@Setter
@Getter
@ToString
// TODO: consider moving this class to non addons so it won't be part of UI lib.
public class NpmMetadataWorkItem extends WorkItem {
    /**
     * propDeltas is not set by the constructor and stays null until the setter is called.
     */
    private FileInfo fileInfo;
    private NpmIndexEvent event;
    private List<Map<String, String>> propDeltas;

    NpmMetadataWorkItem(FileInfo fileInfo, NpmIndexEvent indexEvent) {
        this.fileInfo = fileInfo;
        this.event = indexEvent;
    }

    @Nonnull
    @Override
    public String getUniqueKey() {
        // Version is not part of the key. For an Add event on package lodash in repo npm-local the
        // key is "AddEvent_npm-local:lodash", the same for every version.
        return event.getClass().getSimpleName() + "Event_" + fileInfo.getRepoPath().getRepoKey() + ":" + event.getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NpmMetadataWorkItem)) {
            return false;
        }
        NpmMetadataWorkItem that = (NpmMetadataWorkItem) o;
        // Only the event name and event class are compared. fileInfo and propDeltas do not affect
        // equality.
        return Objects.equals(event.getName(), that.event.getName())
                && Objects.equals(event.getClass().getSimpleName(), that.getEvent().getClass().getSimpleName());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileInfo.getRepoPath().getRepoKey(), event.getName(), event.getClass().getSimpleName());
    }
}
