/*
 * Shows the form for the hierarchical group strategy. It adds help bubbles to the form built by
 * the base panel, disables that form's groupBaseDn field, then attaches the form to this panel.
 * applyStrategy resets a setting to the hierarchical defaults, replacing any values already there.
 */
package org.talleto.addon.ldap.page.hierarchy;

import org.apache.wicket.model.ResourceModel;
import org.talleto.addon.ldap.page.AbstractLdapGroupConfigurationPanel;
import org.talleto.addon.ldap.page.PredefinedFilters;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

public class HierarchyLdapGroupConfigurationPanel extends AbstractLdapGroupConfigurationPanel {
    public HierarchyLdapGroupConfigurationPanel(String id, LdapGroupSetting ldapGroupSetting) {
        super(id, ldapGroupSetting);

        form.add(new HelpBubble("groupBaseDn.help", new ResourceModel("groupBaseDn.help")));
        form.add(new HelpBubble("groupNameAttribute.help", new ResourceModel("groupNameAttribute.help")));
        form.add(new HelpBubble("searchFilter.help", new ResourceModel("searchFilter.help")));
        form.add(new HelpBubble("descriptionAttribute.help", new ResourceModel("descriptionAttribute.help")));
        form.add(new HelpBubble("groupMemberAttribute.help", new ResourceModel("groupMemberAttribute.help")));

        // The base DN field is read-only under this strategy. The base form must contain a
        // component with this id; otherwise get returns null and this call throws.
        form.get("groupBaseDn").setEnabled(false);

        add(form);
    }

    @Override
    public void applyStrategy(LdapGroupSetting ldapGroupSetting) {
        // Members are read from ou using the organizationalUnit filter, and the description
        // attribute is cleared to an empty value.
        ldapGroupSetting.setStrategy(LdapGroupPopulatorStrategies.HIERARCHICAL);
        ldapGroupSetting.setGroupMemberAttribute("ou");
        ldapGroupSetting.setFilter(PredefinedFilters.DEFAULT_OU_NAME_FILTER.getFilter());
        ldapGroupSetting.setGroupNameAttribute("cn");
        ldapGroupSetting.setDescriptionAttribute("");
        ldapGroupSetting.setSubTree(true);
    }
}
