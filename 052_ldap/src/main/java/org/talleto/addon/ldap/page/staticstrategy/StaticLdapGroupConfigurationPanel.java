/*
 * Builds a Wicket panel for the static LDAP group strategy. The constructor adds help bubbles and
 * a sub-tree checkbox to the inherited form, then attaches that form to the panel. applyStrategy
 * fills a group setting with the static strategy and fixed default attributes.
 */
package org.talleto.addon.ldap.page.staticstrategy;

import org.apache.wicket.model.ResourceModel;
import org.talleto.addon.ldap.page.AbstractLdapGroupConfigurationPanel;
import org.talleto.addon.ldap.page.PredefinedFilters;
import org.talleto.common.wicket.component.checkbox.styled.StyledCheckbox;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

public class StaticLdapGroupConfigurationPanel extends AbstractLdapGroupConfigurationPanel {

    public StaticLdapGroupConfigurationPanel(String id, LdapGroupSetting ldapGroupSetting) {
        super(id, ldapGroupSetting);
        // Each help bubble uses the same string for its component id and its resource key, so the
        // markup and the properties entry must stay in step.
        form.add(new HelpBubble("groupBaseDn.help", new ResourceModel("groupBaseDn.help")));
        form.add(new HelpBubble("groupNameAttribute.help", new ResourceModel("groupNameAttribute.help")));
        form.add(new HelpBubble("searchFilter.help", new ResourceModel("searchFilter.help")));
        form.add(new HelpBubble("descriptionAttribute.help", new ResourceModel("descriptionAttribute.help")));
        form.add(new HelpBubble("groupMemberAttribute.help", new ResourceModel("groupMemberAttribute.help")));
        StyledCheckbox subTree = new StyledCheckbox("subTree");
        // Renders an id attribute so the checkbox can be found by Ajax or script.
        subTree.setOutputMarkupId(true);
        form.add(subTree);
        add(form);
    }

    @Override
    public void applyStrategy(LdapGroupSetting groupSetting) {
        // Overwrites whatever the given setting held; for example, an existing member attribute
        // becomes uniqueMember and sub-tree search is switched on.
        groupSetting.setStrategy(LdapGroupPopulatorStrategies.STATIC);
        groupSetting.setGroupMemberAttribute("uniqueMember");
        groupSetting.setFilter(PredefinedFilters.DEFAULT_NAME_FILTER.getFilter());
        groupSetting.setGroupNameAttribute("cn");
        groupSetting.setDescriptionAttribute("description");
        groupSetting.setSubTree(true);
    }
}
