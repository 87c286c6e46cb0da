// Stand-in for the server core: a tab of an add-on that is not licensed (disabled; its panel says which add-on).
package org.talleto.addon.wicket.disabledaddon;

import org.apache.wicket.extensions.markup.html.tabs.AbstractTab;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.panel.EmptyPanel;
import org.apache.wicket.model.IModel;
import org.talleto.addon.AddonType;

public class DisabledAddonTab extends AbstractTab {

    private final AddonType addon;

    public DisabledAddonTab(IModel<String> title, AddonType addon) {
        super(title);
        this.addon = addon;
    }

    public AddonType getAddon() {
        return addon;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public WebMarkupContainer getPanel(String panelId) {
        return new EmptyPanel(panelId);
    }
}
