// Stand-in for the server core: the user plugin action run before a download.
package org.talleto.addon.plugin.download;

public interface BeforeDownloadAction extends org.talleto.addon.plugin.PluginAction {
}
