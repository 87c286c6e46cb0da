package org.talleto.addon.plugin.upload;

import com.google.common.collect.SetMultimap;

import groovy.lang.Closure;

import org.talleto.addon.plugin.ActionsPlugin;
import org.talleto.addon.plugin.PluginAction;

/**
 * The delegate of a plugin script's {@code upload} block: its closures are kept under their action types.
 */
public class UploadPluginImpl extends ActionsPlugin {

    public UploadPluginImpl(SetMultimap<Class<? extends PluginAction>, Closure> actionsByType) {
        super(actionsByType);
    }
}
