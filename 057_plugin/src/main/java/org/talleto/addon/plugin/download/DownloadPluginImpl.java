package org.talleto.addon.plugin.download;

import com.google.common.collect.SetMultimap;

import groovy.lang.Closure;

import org.talleto.addon.plugin.ActionsPlugin;
import org.talleto.addon.plugin.PluginAction;

/**
 * The delegate of a plugin script's {@code download} block: its closures are kept under their action types.
 */
public class DownloadPluginImpl extends ActionsPlugin {

    public DownloadPluginImpl(SetMultimap<Class<? extends PluginAction>, Closure> actionsByType) {
        super(actionsByType);
    }
}
