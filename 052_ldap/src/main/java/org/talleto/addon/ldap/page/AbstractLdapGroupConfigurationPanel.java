/*
 * Wicket panel that binds a form to an LdapGroupSetting, with fields for base DN, group name
 * attribute, filter, description attribute and member attribute. Subclasses add their own controls
 * through the protected form and supply applyStrategy.
 */
package org.talleto.addon.ldap.page;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.talleto.common.wicket.component.combobox.HistoryComboBox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

public abstract class AbstractLdapGroupConfigurationPanel extends Panel {

    protected Form form;

    /**
     * The filters selection component
     */
    private HistoryComboBox filter;

    public AbstractLdapGroupConfigurationPanel(String id, LdapGroupSetting ldapGroupSetting) {
        super(id);

        // The CompoundPropertyModel binds each child component to the setting property that has
        // the same id, so the ids below must match those property names.
        form = new SecureForm("form", new CompoundPropertyModel(ldapGroupSetting));

        /**
         * Text field for the groups base DN
         */
        TextField searchBase = new TextField("groupBaseDn");
        form.add(searchBase);

        /**
         * Text field for the group name attribute
         */
        RequiredTextField groupName = new RequiredTextField("groupNameAttribute");
        form.add(groupName);

        /**
         * A prediction component for the group filtering query
         */
        List<String> defaultFilters = getFilters();
        // The setting's current filter goes in front of the predefined filters. For example, with
        // a stored filter F and predefined filters A and B, the choices are F, A, B.
        if (StringUtils.isNotBlank(ldapGroupSetting.getFilter())) {
            defaultFilters.add(0, ldapGroupSetting.getFilter());
        }
        filter = new HistoryComboBox("filter", defaultFilters);
        // Allows the filter to be left unselected.
        filter.setNullValid(true);
        form.add(filter);

        /**
         * Description attribute
         */
        RequiredTextField description = new RequiredTextField("descriptionAttribute");
        form.add(description);

        /**
         * A component for the group member attribute
         */
        RequiredTextField groupMemberAttribute = new RequiredTextField("groupMemberAttribute");
        form.add(groupMemberAttribute);
    }

    /**
     * Stores the filter entered in the combo box in its history; call this after the form submits.
     */
    public void addHistory() {
        this.filter.addHistory();
    }

    private List<String> getFilters() {
        List<String> choices = Lists.newArrayList();
        for (PredefinedFilters predefinedFilters : PredefinedFilters.values()) {
            choices.add(predefinedFilters.getFilter());
        }
        return choices;
    }

    public abstract void applyStrategy(LdapGroupSetting ldapGroupSetting);

}
