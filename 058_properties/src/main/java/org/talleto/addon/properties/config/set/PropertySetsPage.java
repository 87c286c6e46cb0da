/*
 * Page that only users with the admin role can instantiate; it shows the property set list panel
 * under the name "Configure Property Sets".
 */
package org.talleto.addon.properties.config.set;

import org.apache.wicket.authroles.authorization.strategies.role.annotations.AuthorizeInstantiation;
import org.talleto.webapp.wicket.page.base.AuthenticatedPage;

@AuthorizeInstantiation("admin")
public class PropertySetsPage extends AuthenticatedPage {
    public PropertySetsPage() {
        add(new PropertySetsListPanel("listPanel"));
    }

    @Override
    public String getPageName() {
        return "Configure Property Sets";
    }
}
