package org.talleto.addon.plugin;

import java.util.List;

/**
 * A plugin whose named closures can be listed with the information the script gave them.
 */
public interface InfoEnabledPlugin extends Plugin {

    String getType();

    List<PluginInfo> getPluginInfo();
}
