/*
 * Runs Opkg metadata calculation requested by a cluster member, but only on a node whose
 * HaCommonAddon reports it is primary; other nodes log the request and drop it. On the primary,
 * the message is cast to HaOpkgMessage. Each OpkgEventCalculationRestModel in its new events is
 * copied field by field into an OpkgCalculationEvent, and the resulting set is handed to
 * OpkgAddon.calculateOpkgMetadata together with the flag true.
 */
package org.talleto.addon.ha.cluster.listeners;

import java.util.Set;
import java.util.stream.Collectors;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.ha.message.HaMessage;
import org.talleto.addon.ha.message.HaOpkgMessage;
import org.talleto.addon.ha.message.OpkgEventCalculationRestModel;
import org.talleto.addon.opkg.OpkgAddon;
import org.talleto.addon.opkg.OpkgCalculationEvent;
import org.talleto.api.context.ContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OpkgCalculationListener {

    private OpkgCalculationListener() {}

    private static final Logger log = LoggerFactory.getLogger(OpkgCalculationListener.class);

    public static void handleMessage(HaMessage message) {
        AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
        HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);

        // Handled only by artifactory primary
        if (haCommonAddon.isPrimary()) {
            log.debug("Opkg calculation event has been received: '{}'", message);
            // Get the Addon
            OpkgAddon opkgAddon = addonsManager.addonByType(OpkgAddon.class);

            // Callers must pass only HaOpkgMessage instances here, because any other type reaching
            // a primary node throws ClassCastException at this cast.
            HaOpkgMessage haOpkgMessages = (HaOpkgMessage) message;
            Set<OpkgEventCalculationRestModel> newEvents = haOpkgMessages.getNewEvents();

            // Convert the received models to calculation events
            Set<OpkgCalculationEvent> opkgEvents = newEvents.stream().map(event ->
                    new OpkgCalculationEvent(
                            event.getRepoKey(),
                            event.getPassphrase(),
                            event.getTimestamp(),
                            event.isIndexEntireRepo(),
                            event.getPath())).collect(Collectors.toSet());
            opkgAddon.calculateOpkgMetadata(opkgEvents, true);
            log.debug("Finished handling Opkg calculation request: '{}'", message);
        } else {
            log.debug("Skipping Opkg calculation request since this server is not primary, {}", message);
        }
    }
}
