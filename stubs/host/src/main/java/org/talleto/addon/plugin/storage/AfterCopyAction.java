// Stand-in for the server core: the user plugin action run after a storage event of its kind.
package org.talleto.addon.plugin.storage;

public interface AfterCopyAction extends org.talleto.addon.plugin.PluginAction {
}
