/*
 * Admin page that assembles the GPG key store panel from the Debian add-on, the global key store
 * panel, and the add and remove key-pair panels. The key-pair panels are built only when a key
 * store with a password exists. Otherwise a message label explains why, and empty containers fill
 * their slots.
 */
package org.talleto.addon.webstart.page.config.security.keystore;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.webstart.keystore.KeyStoreService;
import org.talleto.addon.wicket.DebianWebAddon;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

/**
 * Webstart signing key-pair management page
 */
@AuthorizeInstantiation("admin")
public class KeyPairsManagementPage extends AuthenticatedPage {

    @SpringBean
    private KeyStoreService keyStoreService;

    @SpringBean
    private AddonsManager addonsManager;

    public KeyPairsManagementPage() {
        DebianWebAddon debianAddon = addonsManager.addonByType(DebianWebAddon.class);
        add(debianAddon.getGpgKeyStorePanel("gpgKeyStorePanel"));

        Label messageLabel = new Label("message", "");
        add(messageLabel);
        add(new GlobalKeyStorePanel("globalKeyStorePanel"));

        if (keyStoreService.keyStoreExists() && keyStoreService.keyStorePasswordExists()) {
            add(new AddKeyPairPanel("addKeyPairPanel"));
            add(new RemoveKeyPairPanel("removeKeyPairPanel"));
        } else {
            // A store without a password gets a warning and no store at all gets an info note;
            // both texts come from the page's resource keys.
            if (keyStoreService.keyStoreExists()) {
                messageLabel.add(new CssClass("warn"));
                messageLabel.setDefaultModelObject(getString("keystore.nopassword"));
            } else  {
                messageLabel.add(new CssClass("info"));
                messageLabel.setDefaultModelObject(getString("keystore.notexist"));
            }
            // Empty containers keep the ids "addKeyPairPanel" and "removeKeyPairPanel" bound to
            // components when the real panels are not built.
            add(new WebMarkupContainer("addKeyPairPanel"));
            add(new WebMarkupContainer("removeKeyPairPanel"));
        }
    }

    @Override
    public String getPageName() {
        return "Signing Keys Management";
    }
}
