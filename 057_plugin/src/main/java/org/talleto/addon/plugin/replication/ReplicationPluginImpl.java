package org.talleto.addon.plugin.replication;

import com.google.common.collect.SetMultimap;

import groovy.lang.Closure;

import org.talleto.addon.plugin.ActionsPlugin;
import org.talleto.addon.plugin.PluginAction;

/**
 * The delegate of a plugin script's {@code replication} block: its closures are kept under their action types.
 */
public class ReplicationPluginImpl extends ActionsPlugin {

    public ReplicationPluginImpl(SetMultimap<Class<? extends PluginAction>, Closure> actionsByType) {
        super(actionsByType);
    }
}
