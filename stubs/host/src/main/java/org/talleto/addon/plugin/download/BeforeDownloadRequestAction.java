// Stand-in for the server core: the user plugin action run before a download request is handled.
package org.talleto.addon.plugin.download;

public interface BeforeDownloadRequestAction extends org.talleto.addon.plugin.PluginAction {
}
