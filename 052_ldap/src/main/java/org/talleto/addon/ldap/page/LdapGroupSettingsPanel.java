/*
 * Builds the Wicket form for editing one LDAP group setting: a name field, a radio group that
 * picks the group populator strategy, and a combo box of the configured LDAP setting keys. The
 * form's CompoundPropertyModel binds each component, by its id, to the property of the same name
 * on the LdapGroupSetting passed in, so edits land directly on that object. Clicking any strategy
 * radio sends an Ajax request. That request hands the chosen strategy and the same setting object
 * to the owning LdapGroupCreateUpdatePanel, which switches to the matching strategy panel.
 */
package org.talleto.addon.ldap.page;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.RequiredTextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.component.combobox.ComboBox;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.util.ComponentPersister;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;

public class LdapGroupSettingsPanel extends Panel {
    @SpringBean
    private CentralConfigService centralConfigService;

    /**
     * Shared with every strategy click handler, so the create/update panel receives the same
     * object this form is bound to.
     */
    private final LdapGroupSetting ldapGroupSetting;
    private final LdapGroupCreateUpdatePanel ldapGroupCreateUpdatePanel;
    /**
     * Kept as a field so getSettingsName can return the name component after construction.
     */
    private RequiredTextField settingsName;

    public LdapGroupSettingsPanel(String id, final LdapGroupSetting ldapGroupSetting,
            LdapGroupCreateUpdatePanel ldapGroupCreateUpdatePanel) {
        super(id);
        this.ldapGroupSetting = ldapGroupSetting;
        this.ldapGroupCreateUpdatePanel = ldapGroupCreateUpdatePanel;
        setOutputMarkupId(true);

        //Main settings
        Form form = new SecureForm("form", new CompoundPropertyModel(ldapGroupSetting));
        form.setOutputMarkupId(true);
        add(form);

        settingsName = new RequiredTextField("name");
        form.add(settingsName);
        // Once a setting has a non-blank name, the field is disabled so the name cannot be changed
        // here. For example, the name "groupsA" disables it, while a null or all-space name leaves
        // it editable.
        if (ldapGroupSetting.getName() != null && !StringUtils.isBlank(ldapGroupSetting.getName())) {
            settingsName.setEnabled(false);
        }
        form.add(new HelpBubble("name.help", new ResourceModel("name.help")));

        //Add radio buttons and bind it switch panel
        RadioGroup<LdapGroupPopulatorStrategies> strategy = new RadioGroup<LdapGroupPopulatorStrategies>("strategy");

        Radio<LdapGroupPopulatorStrategies> hierarchyType =
                new Radio<LdapGroupPopulatorStrategies>("hierarchyType", Model.of(LdapGroupPopulatorStrategies.HIERARCHICAL));
        strategy.add(hierarchyType);
        strategy.add(new HelpBubble("hierarchyType.help", new ResourceModel("hierarchyType.help")));

        Radio<LdapGroupPopulatorStrategies> staticType =
                new Radio<LdapGroupPopulatorStrategies>("staticType", Model.of(LdapGroupPopulatorStrategies.STATIC));
        strategy.add(staticType);
        strategy.add(new HelpBubble("staticType.help", new ResourceModel("staticType.help")));

        Radio<LdapGroupPopulatorStrategies> dynamicType =
                new Radio<LdapGroupPopulatorStrategies>("dynamicType", Model.of(LdapGroupPopulatorStrategies.DYNAMIC));
        strategy.add(dynamicType);
        strategy.add(new HelpBubble("dynamicType.help", new ResourceModel("dynamicType.help")));

        form.add(strategy);

        // Each radio gets its own behavior instance because a Wicket Ajax behavior binds to a
        // single component and cannot be attached to a second one.
        hierarchyType.add(new OnStrategyTypeChangedBehavior());
        staticType.add(new OnStrategyTypeChangedBehavior());
        dynamicType.add(new OnStrategyTypeChangedBehavior());

        //Add linked LDAP settings
        List<LdapSetting> ldapSettings = centralConfigService.getMutableDescriptor().getSecurity().getLdapSettings();
        // The choices start with an empty string ahead of the configured keys. With keys ldap1 and
        // ldap2 the choices are "", ldap1, ldap2, and the field is not required, so leaving it
        // unselected passes validation.
        List<String> ldapSettingKeys = Lists.newArrayList("");
        for(LdapSetting ldapSetting: ldapSettings){
            ldapSettingKeys.add(ldapSetting.getKey());
        }

        DropDownChoice enabledLdapSettings = new ComboBox("enabledLdap", ldapSettingKeys);
        ComponentPersister.setPersistent(enabledLdapSettings);
        enabledLdapSettings.setRequired(false);

        form.add(new HelpBubble("enabledLdap.help", "Select the LDAP setting you want to use for group retrieval"));
        form.add(enabledLdapSettings);
    }

    public Component getSettingsName() {
        return settingsName;
    }

    /**
     * Reads the strategy from the clicked radio's own model rather than from the RadioGroup. An
     * onclick Ajax event does not submit the form, so the group's model still holds the previous
     * choice at this point.
     */
    private class OnStrategyTypeChangedBehavior extends AjaxEventBehavior {
        private OnStrategyTypeChangedBehavior() {
            super("onclick");
        }

        @Override
        protected void onEvent(AjaxRequestTarget target) {
            LdapGroupPopulatorStrategies strategy = (LdapGroupPopulatorStrategies) getComponent().getDefaultModelObject();
            ldapGroupCreateUpdatePanel.switchPanel(target, strategy, ldapGroupSetting);
        }
    }
}
