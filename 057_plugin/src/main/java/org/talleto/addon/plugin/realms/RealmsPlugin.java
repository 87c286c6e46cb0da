package org.talleto.addon.plugin.realms;

import org.talleto.addon.plugin.Plugin;

/**
 * A plugin to manage realm plugins.
 *
 */
public interface RealmsPlugin extends Plugin {

}
