// Stand-in for the server core: the user plugin action run before an upload request is handled.
package org.talleto.addon.plugin.upload;

public interface BeforeUploadRequestAction extends org.talleto.addon.plugin.PluginAction {
}
