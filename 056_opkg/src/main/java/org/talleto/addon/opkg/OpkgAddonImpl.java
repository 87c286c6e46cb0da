/*
 * Routes Opkg index work for the addon layer. A full-repo reindex is first checked against the
 * repository type. It then goes to the running HA primary when this node is a non-primary HA
 * member, or to the Opkg service locally otherwise. Batches of calculation events run under a
 * temporary system authentication, and the caller's authentication is put back afterwards whatever
 * the outcome.
 */
package org.talleto.addon.opkg;

import java.util.Set;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class OpkgAddonImpl implements OpkgAddon {
    private static final Logger log = LoggerFactory.getLogger(OpkgAddonImpl.class);

    @Autowired
    private OpkgService opkgService;

    @Autowired
    private RepositoryService repoService;

    @Autowired
    private AddonsManager addonsManager;

    @Autowired
    private ArtifactoryServersCommonService serversService;


    @Override
    public void recalculateEntireRepo(String repoKey, String password, boolean delayed, boolean writeProps) {
        // A missing descriptor and a non-Opkg type both fail this check, so an unknown key only
        // produces a warning and no work.
        if (!OpkgUtils.isEnableOpkgSupport(repoService.localRepoDescriptorByKey(repoKey))) {
            log.warn("Calculation of Opkg indices for repo {} requested, but it's not a local Opkg repo.", repoKey);
            return;
        }

        HaCommonAddon haAddon = addonsManager.addonByType(HaCommonAddon.class);
        ArtifactoryServer runningHaPrimary = serversService.getRunningHaPrimary();
        // Forwarding needs all three conditions: HA enabled, this node not primary, and a primary
        // currently running. If no running primary is found, the node indexes locally instead.
        if (haAddon.isHaEnabled() && !haAddon.isPrimary() && runningHaPrimary != null) {
            haAddon.propagateOpkgReindexAll(runningHaPrimary, repoKey, delayed, writeProps);
        } else {
            log.debug("Triggering async calculation of Opkg indices for repo '{}'.", repoKey);
            opkgService.recalculateEntireRepo(repoKey, delayed, writeProps, password);
        }
    }

    public void calculateOpkgMetadata(Set<OpkgCalculationEvent> calculationRequests, boolean delayed) {
        log.debug("Starting to calculate Opkg indices metadata for: '{}'.", calculationRequests);
        // The current authentication is captured before switching to the system identity, so the
        // finally block can restore it even when it was null.
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();
        try {
            InternalArtifactoryContext context = InternalContextHelper.get();
            context.getSecurityService().authenticateAsSystem();
            opkgService.calculateMetadata(calculationRequests, delayed);
        } catch (Exception e) {
            log.info("Failed to calculate Opkg indices for: '{}'.", calculationRequests, e);
        } finally {
            securityContext.setAuthentication(originalAuthentication);
        }
        log.debug("Successfully finished Opkg indices calculation for: '{}'.", calculationRequests);
    }

    public boolean isDefault() {
        return false;
    }
}
