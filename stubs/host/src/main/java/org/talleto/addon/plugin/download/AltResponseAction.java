// Stand-in for the server core: the user plugin action run to answer a download in its own way.
package org.talleto.addon.plugin.download;

public interface AltResponseAction extends org.talleto.addon.plugin.PluginAction {
}
