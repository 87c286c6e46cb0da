/*
 * Reloads the central configuration on this node when another member publishes a reload message.
 * The reload runs under system authentication, and afterwards the thread gets back whatever
 * authentication it had before.
 */
package org.talleto.addon.ha.cluster.listeners;

import org.talleto.addon.ha.message.HaMessage;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public abstract class ReloadConfigListener {

    private ReloadConfigListener() {}

    private static final Logger log = LoggerFactory.getLogger(ReloadConfigListener.class);

    public static void handleMessage(HaMessage message) {
        ArtifactoryContext context = ContextHelper.get();
        CentralConfigService centralConfig = context.getCentralConfig();
        try {
            log.debug("Received reload config message from server '{}'", message.getPublishingMemberId());

            // Save original authentication to restore it right after the config reload
            SecurityContext securityContext = SecurityContextHolder.getContext();
            Authentication originalAuthentication = securityContext.getAuthentication();

            // Set system authentication for the reload
            InternalContextHelper.get().getSecurityService().authenticateAsSystem();
            try {
                centralConfig.reloadConfiguration();
            } finally {
                // Restore the original authentication
                SecurityContextHolder.getContext().setAuthentication(originalAuthentication);
            }
        } catch (Exception e) {
            // Any failure, including one from the switch to system authentication, is logged and
            // swallowed, so this method never throws to its caller.
            log.error("Could not refresh configuration due to: " + e.getMessage(), e);
        }
    }
}
