// Stand-in for the server core: its default (unlicensed) web application add-on, which shows no export panel.
package org.talleto.addon.wicket;

import org.apache.wicket.markup.html.WebMarkupContainer;

@org.springframework.stereotype.Component
public class WebApplicationAddonDefault implements WebApplicationAddon {

    @Override
    public org.apache.wicket.Component getExportResultPanel(String wicketId, Object actionableItem) {
        return new WebMarkupContainer(wicketId).setVisible(false);
    }
}
