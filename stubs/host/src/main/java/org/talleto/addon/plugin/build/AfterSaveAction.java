// Stand-in for the server core: the user plugin action run after a build is saved.
package org.talleto.addon.plugin.build;

public interface AfterSaveAction extends org.talleto.addon.plugin.PluginAction {
}
