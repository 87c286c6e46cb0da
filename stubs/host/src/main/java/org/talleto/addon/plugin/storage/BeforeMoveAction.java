// Stand-in for the server core: the user plugin action run before a storage event of its kind.
package org.talleto.addon.plugin.storage;

public interface BeforeMoveAction extends org.talleto.addon.plugin.PluginAction {
}
