/*
 * A watch event for moves and copies that also carries the target path. Equality and hashing add
 * the target to the base fields, and the message names both the source and the target.
 */
package org.talleto.addon.event.api;

import org.talleto.repo.RepoPath;

public class MoveCopyWatchEvent extends WatchEvent {

    private RepoPath targetPath;

    public MoveCopyWatchEvent(WatchEventType eventType, RepoPath sourcePath, RepoPath targetPath,
            String username, String remoteAddress) {
        super(eventType, sourcePath, username, remoteAddress);
        this.targetPath = targetPath;
    }

    public RepoPath getTargetPath() {
        return targetPath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MoveCopyWatchEvent)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        MoveCopyWatchEvent that = (MoveCopyWatchEvent) o;

        // Two events with equal base fields but different targets are not equal. Two null targets
        // count as equal.
        return targetPath != null ? targetPath.equals(that.targetPath) : that.targetPath == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (targetPath != null ? targetPath.hashCode() : 0);
        return result;
    }

    @Override
    protected String getMessageAffectedPath() {
        String affectedPath;
        if (WatchEventType.MOVED.equals(getEventType())) {
            //we don't want a link to a deleted item
            affectedPath = getAffectedPath().getId();
        } else {
            // A copy leaves the source in place, so the source still gets a link.
            affectedPath = createLinkToArtifact(getAffectedPath());
        }
        // The target gets a link for both types, which gives messages shaped like "From: <source
        // id or link>, To: <target link>".
        return "From: " + affectedPath + ", To: " + createLinkToArtifact(targetPath);
    }
}
