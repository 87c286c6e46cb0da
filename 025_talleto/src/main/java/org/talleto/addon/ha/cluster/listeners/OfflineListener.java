/*
 * Reacts to a cluster-wide offline broadcast by switching the local application context to
 * offline. Every received event is logged, but a node ignores the event it published itself.
 */
package org.talleto.addon.ha.cluster.listeners;

import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineListener implements MessageListener<Object> {
    private static final Logger log = LoggerFactory.getLogger(OfflineListener.class);

    public void onMessage(Message message) {
        log.info("Offline event has been received : '{}'", message);
        // localMember() is true on the publishing node, so that node skips the switch here.
        if (!(message.getPublishingMember().localMember())) {
            ArtifactoryContext context = ContextHelper.get();
            log.info("Changing Artifactory state to Offline");
            context.setOffline();
        }
    }
}
