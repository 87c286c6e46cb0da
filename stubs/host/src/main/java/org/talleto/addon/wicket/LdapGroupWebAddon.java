// Stand-in for the server core: the web add-on of LDAP groups, which the core's LDAP pages ask for their panels.
package org.talleto.addon.wicket;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.talleto.addon.Addon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.CreateUpdatePanel;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.webapp.wicket.page.config.security.LdapGroupListPanel;

public interface LdapGroupWebAddon extends Addon {

    /**
     * The dialog that creates or edits an LDAP group setting; none without the add-on.
     */
    default CreateUpdatePanel<LdapGroupSetting> getLdapGroupPanel(CreateUpdateAction createUpdateAction,
            LdapGroupSetting ldapGroupSetting, LdapGroupListPanel ldapGroupListPanel) {
        return null;
    }

    /**
     * The list of LDAP servers; an empty, hidden container without the add-on.
     */
    default WebMarkupContainer getLdapListPanel(String wicketId) {
        WebMarkupContainer container = new WebMarkupContainer(wicketId);
        container.setVisible(false);
        return container;
    }

    default Set refreshLdapGroupList(String username, LdapGroupSetting ldapGroupSetting,
            BasicStatusHolder statusHolder) {
        return Collections.emptySet();
    }

    default int importExternalGroupsToArtifactory(List ldapGroups, LdapGroupPopulatorStrategies strategy) {
        return 0;
    }
}
