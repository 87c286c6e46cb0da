// Stand-in for the server core: its default (unlicensed) filtered-resources web add-on: no archive-entry actions,
// no filtering.
package org.talleto.addon.wicket;

import java.io.Reader;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.talleto.md.Properties;
import org.talleto.request.Request;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;

@org.springframework.stereotype.Component
public class FilteredResourcesWebAddonDefault implements FilteredResourcesWebAddon {

    @Override
    public org.apache.wicket.Component getZipEntryActions(String id, ActionableItem actionableItem) {
        WebMarkupContainer container = new WebMarkupContainer(id);
        container.setVisible(false);
        return container;
    }

    @Override
    public ItemAction getZipEntryDownloadAction() {
        return null;
    }

    @Override
    public String filterResource(Request request, Properties properties, Reader reader) {
        throw new UnsupportedOperationException("Filtered resources need a licence");
    }
}
