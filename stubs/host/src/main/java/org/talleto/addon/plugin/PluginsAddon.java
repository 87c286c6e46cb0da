// Stand-in for the server core: the user plugins add-on as the core calls it.
package org.talleto.addon.plugin;

import org.talleto.addon.Addon;

public interface PluginsAddon extends Addon {

    /**
     * Runs the user plugins' actions of the type with the context and arguments.
     */
    void execPluginActions(Class<?> actionType, Object context, Object... args);
}
