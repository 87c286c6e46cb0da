// Stand-in for the server core: its default (unlicensed) Debian web add-on, which shows no GPG signing-key panel.
package org.talleto.addon.wicket;

import org.apache.wicket.markup.html.WebMarkupContainer;

@org.springframework.stereotype.Component
public class DebianWebAddonDefault implements DebianWebAddon {

    @Override
    public org.apache.wicket.Component getGpgKeyStorePanel(String wicketId) {
        WebMarkupContainer container = new WebMarkupContainer(wicketId);
        container.setVisible(false);
        return container;
    }
}
