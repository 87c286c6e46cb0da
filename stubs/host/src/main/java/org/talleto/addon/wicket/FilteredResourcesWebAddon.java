// Stand-in for the server core: the web UI's filtered-resources add-on; FilteredResourcesWebAddonDefault answers
// without a licence.
package org.talleto.addon.wicket;

import java.io.Reader;

import org.apache.wicket.Component;
import org.talleto.addon.Addon;
import org.talleto.md.Properties;
import org.talleto.request.Request;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;

public interface FilteredResourcesWebAddon extends Addon {

    Component getZipEntryActions(String id, ActionableItem actionableItem);

    ItemAction getZipEntryDownloadAction();

    String filterResource(Request request, Properties properties, Reader reader) throws Exception;
}
