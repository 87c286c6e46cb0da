// Stand-in for the server core: the add-on that tells what kind of installation this is.
package org.talleto.addon;

public interface CoreAddons extends Addon {

    boolean isAol();

    /**
     * Refuses a replication target that runs on the same licence as this server.
     */
    void validateTargetHasDifferentLicenseKeyHash(String targetLicenseHash, java.util.List<String> targetAddons);

    /**
     * Refuses a multi-push replication to a target whose licence does not allow it (it has none).
     */
    void validateMultiPushReplicationSupportedForTargetLicense(String targetLicenseHash, boolean isMultiPush,
            String targetUrl);
    /**
     * The server's name (the setting serverName; the server id when none).
     */
    default String getArtifactoryServerName() {
        return org.talleto.common.ArtifactoryHome.get().getArtifactoryProperties().getProperty("serverName",
                org.talleto.api.context.ContextHelper.get().getServerId());
    }
}
