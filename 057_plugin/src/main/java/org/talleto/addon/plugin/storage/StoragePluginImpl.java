package org.talleto.addon.plugin.storage;

import com.google.common.collect.SetMultimap;

import groovy.lang.Closure;

import org.talleto.addon.plugin.ActionsPlugin;
import org.talleto.addon.plugin.PluginAction;

/**
 * The delegate of a plugin script's {@code storage} block: its closures are kept under their action types.
 */
public class StoragePluginImpl extends ActionsPlugin {

    public StoragePluginImpl(SetMultimap<Class<? extends PluginAction>, Closure> actionsByType) {
        super(actionsByType);
    }
}
