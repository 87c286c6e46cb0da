/*
 * Shows the form for the dynamic group strategy. It adds help bubbles and a subTree checkbox to
 * the form built by the base panel, then attaches that form to this panel. applyStrategy
 * overwrites a setting with the dynamic defaults, so any values already in those fields are
 * replaced.
 */
package org.talleto.addon.ldap.page.dynamic;

import org.apache.wicket.model.ResourceModel;
import org.talleto.addon.ldap.page.AbstractLdapGroupConfigurationPanel;
import org.talleto.addon.ldap.page.PredefinedFilters;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

public class DynamicLdapGroupConfigurationPanel extends AbstractLdapGroupConfigurationPanel {
    public DynamicLdapGroupConfigurationPanel(String id, LdapGroupSetting ldapGroupSetting) {
        super(id, ldapGroupSetting);

        form.add(new HelpBubble("groupBaseDn.help", new ResourceModel("groupBaseDn.help")));
        form.add(new HelpBubble("groupNameAttribute.help", new ResourceModel("groupNameAttribute.help")));
        form.add(new HelpBubble("searchFilter.help", new ResourceModel("searchFilter.help")));
        form.add(new HelpBubble("descriptionAttribute.help", new ResourceModel("descriptionAttribute.help")));
        form.add(new HelpBubble("groupMemberAttribute.help", new ResourceModel("groupMemberAttribute.help")));

        StyledCheckbox subTree = new StyledCheckbox("subTree");
        // A markup id lets Ajax responses re-render the checkbox on its own.
        subTree.setOutputMarkupId(true);

        form.add(subTree);

        add(form);
    }

    @Override
    public void applyStrategy(LdapGroupSetting ldapGroupSetting) {
        ldapGroupSetting.setStrategy(LdapGroupPopulatorStrategies.DYNAMIC);
        ldapGroupSetting.setGroupMemberAttribute("memberOf");
        ldapGroupSetting.setFilter(PredefinedFilters.DEFAULT_GROUP_FILTER.getFilter());
        ldapGroupSetting.setGroupNameAttribute("cn");
        ldapGroupSetting.setDescriptionAttribute("description");
        ldapGroupSetting.setSubTree(true);
    }
}
