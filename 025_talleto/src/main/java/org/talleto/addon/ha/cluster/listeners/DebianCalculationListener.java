/*
 * Handles cluster messages that ask for Debian metadata calculation. On each message it looks up
 * the addon manager from the application context, and only a node whose HA addon reports it is
 * primary does the work. That node reads the new events, the property writer entries and the async
 * flag from the message payload and passes them unchanged to the Debian addon's calculateMetaData.
 * Other nodes only log the message and drop it.
 */
package org.talleto.addon.ha.cluster.listeners;

import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;

import java.util.Collection;
import java.util.Set;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.addon.debian.DebianCalculationEvent;
import org.talleto.addon.debian.HaDebianMessage;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.RepoPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianCalculationListener implements MessageListener<Object> {
    private static final Logger log = LoggerFactory.getLogger(DebianCalculationListener.class);

    public void onMessage(Message message) {
        // Beans are resolved from the context on every message instead of being held in fields, so
        // the listener needs no wiring of its own.
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);
        if (haCommonAddon.isPrimary()) {
            log.debug("Debian calculation event has been received: '{}'", message);
            DebianAddon debianAddon = addonsManager.addonByType(DebianAddon.class);
            Message<HaDebianMessage> debianMessage = message;
            Set<DebianCalculationEvent> newEvents = debianMessage.getMessageObject().getNewEvents();
            Collection<RepoPath> propertyWriterEntries = debianMessage.getMessageObject().getPropertyWriterEntries();
            boolean async = debianMessage.getMessageObject().isAsync();
            debianAddon.calculateMetaData(newEvents, propertyWriterEntries, async);
            log.debug("Finished to handle debian calculation event: '{}'", message);
        } else {
            log.debug("Skipping debian calculation event since this server is not primary", message);
        }
    }
}
