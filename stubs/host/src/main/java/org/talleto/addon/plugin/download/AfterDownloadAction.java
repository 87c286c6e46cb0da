// Stand-in for the server core: the user plugin action run after a download.
package org.talleto.addon.plugin.download;

public interface AfterDownloadAction extends org.talleto.addon.plugin.PluginAction {
}
