// Stand-in for the server core: a message that one node of the cluster sends the others.
package org.talleto.addon.ha.message;

import java.io.Serializable;

public abstract class HaMessage implements Serializable {

    private final String publishingMemberId;

    protected HaMessage(String publishingMemberId) {
        this.publishingMemberId = publishingMemberId;
    }

    public String getPublishingMemberId() {
        return publishingMemberId;
    }
}
