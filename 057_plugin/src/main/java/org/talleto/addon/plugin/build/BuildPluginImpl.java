package org.talleto.addon.plugin.build;

import com.google.common.collect.SetMultimap;

import groovy.lang.Closure;

import org.talleto.addon.plugin.ActionsPlugin;
import org.talleto.addon.plugin.PluginAction;

/**
 * The delegate of a plugin script's {@code build} block: its closures are kept under their action types.
 */
public class BuildPluginImpl extends ActionsPlugin {

    public BuildPluginImpl(SetMultimap<Class<? extends PluginAction>, Closure> actionsByType) {
        super(actionsByType);
    }
}
