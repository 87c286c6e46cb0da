package org.talleto.addon.ha.manager;

/**
 * Decides whether the current HA node runs as primary or member.
 */
public interface HaRoleManagerService {

    /**
     * Updates the ArtifactoryServer member role.
     */
    void updateArtifactoryServerRole();
}
