// Stand-in for the server core: its default user plugins add-on, which has no plugins and so runs no action.
package org.talleto.addon.plugin;

import org.springframework.stereotype.Component;

@Component
public class PluginsAddonDefault implements PluginsAddon {

    @Override
    public void execPluginActions(Class<?> actionType, Object context, Object... args) {
    }
}
