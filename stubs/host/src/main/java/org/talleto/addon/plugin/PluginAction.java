// Stand-in for the server core: the type of a user plugin's action (a closure the plugin registers for an event).
package org.talleto.addon.plugin;

public interface PluginAction {
}
