// Stand-in for the server core: the user plugin action run before a build is saved.
package org.talleto.addon.plugin.build;

public interface BeforeSaveAction extends org.talleto.addon.plugin.PluginAction {
}
