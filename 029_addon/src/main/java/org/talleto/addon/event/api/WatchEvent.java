/*
 * Records one storage change (its type, path, acting user and remote address), stamped with the
 * time of construction in milliseconds, and renders it as a one-line message. toString builds the
 * header and then calls getMessageAffectedPath, which subclasses override to change how the path
 * part is shown. equals and hashCode use all five fields, while compareTo orders by the path id
 * alone.
 */
package org.talleto.addon.event.api;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.talleto.repo.RepoPath;
import org.talleto.util.HttpUtils;

public class WatchEvent implements Comparable {

    private WatchEventType eventType;
    private long timeOfEvent;
    private RepoPath affectedPath;
    private String username;
    private String remoteAddress;

    public WatchEvent(WatchEventType eventType, RepoPath affectedPath, String username,
            String remoteAddress) {
        this.eventType = eventType;
        // The time is read from the clock at construction, so two otherwise identical events made
        // in different milliseconds are not equal.
        this.timeOfEvent = System.currentTimeMillis();
        this.affectedPath = affectedPath;
        this.username = username;
        // A null or blank address is stored as "unknown", so getRemoteAddress never returns null.
        this.remoteAddress = StringUtils.isNotBlank(remoteAddress) ? remoteAddress : "unknown";
    }

    public WatchEventType getEventType() {
        return eventType;
    }

    public long getTimeOfEvent() {
        return timeOfEvent;
    }

    public RepoPath getAffectedPath() {
        return affectedPath;
    }

    public String getUsername() {
        return username;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces the shape "<date> [<user>/<address>] [<TYPE>] <path part>". The date is the
        // default Date string of the event time.
        builder.append(new Date(timeOfEvent)).append(" [").append(username).append("/")
                .append(remoteAddress).append("]");
        builder.append(" [").append(eventType.getEventName()).append("] ")
                .append(getMessageAffectedPath());
        return builder.toString();
    }

    protected String createLinkToArtifact(RepoPath repoPath) {
        // Builds the link from both the RepoPath and its toPath string. A null path throws here
        // because toPath is called on it.
        return HttpUtils.createLinkToBrowsableArtifact(repoPath, repoPath.toPath());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WatchEvent)) {
            return false;
        }

        WatchEvent that = (WatchEvent) o;

        if (timeOfEvent != that.timeOfEvent) {
            return false;
        }
        if (affectedPath != null ? !affectedPath.equals(that.affectedPath)
                : that.affectedPath != null) {
            return false;
        }
        if (eventType != that.eventType) {
            return false;
        }
        if (remoteAddress != null ? !remoteAddress.equals(that.remoteAddress)
                : that.remoteAddress != null) {
            return false;
        }
        return username != null ? username.equals(that.username) : that.username == null;

    }

    @Override
    public int hashCode() {
        int result = eventType != null ? eventType.hashCode() : 0;
        // Folds the 64-bit time into 32 bits by XORing its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (timeOfEvent ^ (timeOfEvent >>> 32));
        result = 31 * result + (affectedPath != null ? affectedPath.hashCode() : 0);
        result = 31 * result + (username != null ? username.hashCode() : 0);
        result = 31 * result + (remoteAddress != null ? remoteAddress.hashCode() : 0);
        return result;
    }

    @Override
    public int compareTo(Object o) {
        //to order the events as multimap keys with the same user watching the same item
        if (o == null) {
            // A null argument, an argument that is not a WatchEvent, or an event without a path
            // compares as 0 instead of throwing.
            return 0;
        }

        if (!(o instanceof WatchEvent)) {
            return 0;
        }

        RepoPath objectAffectedPath = ((WatchEvent) o).getAffectedPath();
        if (affectedPath == null || objectAffectedPath == null) {
            return 0;
        }

        String objectId = objectAffectedPath.getId();
        String affectedPathId = affectedPath.getId();
        // Only path ids are compared, so two events on the same path compare as 0 even when their
        // type, user or time differ. In a TreeMultimap, one user therefore keeps just one event
        // per path.
        return affectedPathId.compareTo(objectId);
    }

    //by default, in deletion we don't have the item anymore
    //for that we don't want to create a link because the item does not exist anymore
    //In case we do want a link, it's up to the developer to calculate what to do
    //by overriding this method
    protected String getMessageAffectedPath() {
        if (WatchEventType.DELETED.equals(eventType)) {
            return affectedPath.getId();
        } else {
            // CREATED and COPIED events, plus MOVED when a subclass does not override this method,
            // get a link to the path.
            return createLinkToArtifact(affectedPath);
        }
    }
}
