// Stand-in for the server core: the add-on that tells what kind of installation this is.
package org.talleto.addon;

public interface CoreAddons extends Addon {

    boolean isAol();

    /**
     * The server's name (the setting serverName; the server id when none).
     */
    default String getArtifactoryServerName() {
        return org.talleto.common.ArtifactoryHome.get().getArtifactoryProperties().getProperty("serverName",
                org.talleto.api.context.ContextHelper.get().getServerId());
    }
}
