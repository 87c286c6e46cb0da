/*
 * Builds the modal panel for creating or editing an LDAP group setting: a settings section, a
 * strategy-specific configuration panel, a table of groups fetched from LDAP with import
 * checkboxes, and Create/Save and Cancel actions. Refresh asks the LDAP web addon for groups
 * matching the entered user name, puts them in the data provider and repaints the table. The Sync
 * State column then compares each row against the existing groups loaded from UserGroupService.
 * Import sends the table rows to the addon and reloads that group list. Submit writes the setting
 * into a mutable central config descriptor, saves and reloads it, then hands the descriptor to the
 * list panel and closes the modal. The configuration panel is shared state: switchPanel replaces
 * it when the strategy changes, and every action calls addHistory on whichever panel is current at
 * that moment.
 */
package org.talleto.addon.ldap.page;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ldap.LdapGroup;
import org.talleto.addon.ldap.LdapGroupAttributeHelper;
import org.talleto.addon.ldap.page.dynamic.DynamicLdapGroupConfigurationPanel;
import org.talleto.addon.ldap.page.hierarchy.HierarchyLdapGroupConfigurationPanel;
import org.talleto.addon.ldap.page.model.LdapGroupModel;
import org.talleto.addon.ldap.page.staticstrategy.StaticLdapGroupConfigurationPanel;
import org.talleto.addon.wicket.LdapGroupWebAddon;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.CreateUpdatePanel;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.label.tooltip.TooltipLabel;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.modal.ModalHandler;
import org.talleto.common.wicket.component.modal.links.ModalCloseLink;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.component.table.columns.TooltipLabelColumn;
import org.talleto.common.wicket.component.table.columns.checkbox.SelectAllCheckboxColumn;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.common.wicket.util.ComponentPersister;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.webapp.wicket.page.config.security.LdapGroupListPanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LdapGroupCreateUpdatePanel extends CreateUpdatePanel<LdapGroupSetting> {

    private static final Logger log = LoggerFactory.getLogger(LdapGroupCreateUpdatePanel.class);

    @SpringBean
    private UserGroupService userGroupService;

    @SpringBean
    private CentralConfigService centralConfigService;

    @SpringBean
    private AddonsManager addonsManager;

    /**
     * Bound two ways through the PropertyModel on the "userName" text field, so the value typed in
     * the form is what Refresh passes to the addon as its filter.
     */
    @WicketProperty
    private String userName;

    //table and data structures
    private GroupTableDataProvider groupTableDataProvider;
    /**
     * Kept as a field so the Ajax handlers can add it to the request target and have it repainted.
     */
    private SortableTable groupsTable;
    /**
     * Holds the result of the last Refresh; it is replaced on each Refresh, not merged with the
     * previous result.
     */
    private Set<LdapGroup> ldapGroups;
    /**
     * Snapshot of the existing groups, taken when the table is built and again after each import;
     * the Sync State column reads it whenever rows are rendered.
     */
    private List<GroupInfo> artifactoryGroups;

    //panels
    private static final String GROUP_CONFIGURATION_PANEL = "groupConfigurationPanel";
    /**
     * Always points at the panel currently inside configurationBorder; switchPanel reassigns it,
     * so addHistory calls in the handlers reach the live panel.
     */
    private AbstractLdapGroupConfigurationPanel configurationPanel;

    public LdapGroupCreateUpdatePanel(CreateUpdateAction createUpdateAction, LdapGroupSetting ldapGroupSetting,
            LdapGroupListPanel ldapGroupListPanel) {
        super(createUpdateAction, ldapGroupSetting);
        setWidth(494);//label width + input width + paddings etc...
        add(form);
        //LDAP settings border
        TitledBorder settingsBorder = new TitledBorder("settingsBorder");

        //all the settings at the top
        LdapGroupSettingsPanel groupSettingsPanel = new LdapGroupSettingsPanel("groupSettingsPanel", ldapGroupSetting,
                this);
        settingsBorder.add(groupSettingsPanel);
        form.add(settingsBorder);

        //tries to set the name input as the default
        setDefaultFocusField(groupSettingsPanel.getSettingsName());

        //configuration border
        TitledBorder configurationBorder = new TitledBorder("configurationBorder");
        // Uses the strategy stored in the setting; a strategy value with no matching panel throws
        // IllegalStateException.
        configurationPanel = getPanelAccordingToStrategy(ldapGroupSetting.getStrategy());

        configurationPanel.setOutputMarkupId(true);
        // The strategy is applied to the setting only when creating; when editing, applyStrategy
        // is not called here.
        if (isCreate()) {
            configurationPanel.applyStrategy(ldapGroupSetting);
        }

        configurationBorder.add(configurationPanel);
        form.add(configurationBorder);

        //import groups border + filter
        TitledBorder syncGroups = new TitledBorder("importGroupsBorder");
        HelpBubble helpBubble = new HelpBubble("filter.help", new ResourceModel("filter.help"));
        syncGroups.add(helpBubble);
        // PropertyModel reads and writes the userName field of this panel by reflection, so the
        // field name must stay "userName".
        TextField<String> filterKeyField = new TextField<>("userName", new PropertyModel<String>(this, "userName"));
        syncGroups.add(filterKeyField);

        //table
        addTable(syncGroups);
        form.add(syncGroups);

        //action buttons
        syncGroups.add(createImportConnectionButton());
        syncGroups.add(createGetGroupsButton());
        TitledAjaxSubmitLink submitLink = createSubmitButton(ldapGroupListPanel);
        form.add(submitLink);
        // Makes the Create/Save link act as the form's default button.
        form.add(new DefaultButtonBehavior(submitLink));
        form.add(new LapGroupModalCloseLink("cancel", ldapGroupListPanel));
        add(form);
    }

    @Override
    protected void onBeforeRender() {
        // Restores child component state before rendering; this pairs with saveChildren at the
        // start of the Refresh handler, so values entered before a Refresh survive the repaint.
        ComponentPersister.loadChildren(this);
        super.onBeforeRender();
    }

    private TitledAjaxSubmitLink createGetGroupsButton() {
        TitledAjaxSubmitLink submit = new TitledAjaxSubmitLink("showGroup", "Refresh", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                // Saves child component state first, so onBeforeRender can restore it when the
                // table and feedback are repainted.
                ComponentPersister.saveChildren(LdapGroupCreateUpdatePanel.this);
                LdapGroupSetting ldapGroupSetting = (LdapGroupSetting) form.getDefaultModelObject();
                LdapGroupWebAddon ldapGroupWebAddon = addonsManager.addonByType(LdapGroupWebAddon.class);
                BasicStatusHolder statusHolder = new BasicStatusHolder();
                // The status holder collects errors and warnings from the LDAP lookup, so failures
                // are reported below rather than thrown.
                ldapGroups = ldapGroupWebAddon.refreshLdapGroupList(userName, ldapGroupSetting, statusHolder);
                log.debug("Retrieved {} groups from LDAP", ldapGroups.size());

                //print to the user
                if (statusHolder.isError()) {
                    error(statusHolder.getLastError().getMessage());
                } else if (statusHolder.getWarnings().size() != 0) {
                    warn(statusHolder.getWarnings().get(0).getMessage());
                } else {
                    info("Successfully retrieved LDAP groups");
                }

                //update data provider and refresh current page
                groupTableDataProvider.setData(ldapGroups);
                configurationPanel.addHistory();
                target.add(groupsTable);
                // The number of rows can change the modal's height, so the modal is resized and
                // recentered.
                ModalHandler.resizeAndCenterCurrent();

                AjaxUtils.refreshFeedback(target);
            }
        };
        return submit;
    }

    private AbstractLdapGroupConfigurationPanel getPanelAccordingToStrategy(LdapGroupPopulatorStrategies strategy) {

        // Switching on a null strategy throws NullPointerException before any case is reached.
        switch (strategy) {
            case HIERARCHICAL:
                return new HierarchyLdapGroupConfigurationPanel(GROUP_CONFIGURATION_PANEL, entity);
            case STATIC:
                return new StaticLdapGroupConfigurationPanel(GROUP_CONFIGURATION_PANEL, entity);
            case DYNAMIC:
                return new DynamicLdapGroupConfigurationPanel(GROUP_CONFIGURATION_PANEL, entity);
            default:
                throw new IllegalStateException(
                        "Did not cover all enumeration of " + LdapGroupPopulatorStrategies.class);
        }
    }

    private void addTable(TitledBorder border) {
        // Loads the existing groups before the columns are built, because the Sync State column
        // reads them while rendering rows.
        reloadGroups();

        List<IColumn<LdapGroupModel>> columns = Lists.newArrayList();
        IColumn<LdapGroupModel> column = new PropertyColumn<LdapGroupModel>(Model.of("Group Name"), "groupName") {
            @Override
            public void populateItem(Item<ICellPopulator<LdapGroupModel>> cellItem, String componentId,
                    IModel<LdapGroupModel> rowModel) {
                super.populateItem(cellItem, componentId, rowModel);
            }
        };
        columns.add(column);

        column = new PropertyColumn<LdapGroupModel>(Model.of("Description"), "description") {
            @Override
            public void populateItem(Item<ICellPopulator<LdapGroupModel>> cellItem, String componentId,
                    IModel<LdapGroupModel> rowModel) {
                super.populateItem(cellItem, componentId, rowModel);
            }
        };
        columns.add(column);

        // Shows each LDAP group's sync state through CSS classes on the cell and records that
        // state on the row model.
        IColumn<LdapGroupModel> bb = new TooltipLabelColumn<LdapGroupModel>(Model.of("Sync State"), "requiredUpdate", 0) {
            @Override
            public void populateItem(Item<ICellPopulator<LdapGroupModel>> item, String componentId,
                    IModel<LdapGroupModel> rowModel) {
                item.add(new TooltipLabel(componentId, createLabelModel(rowModel), 0) {
                    @Override
                    protected void onBeforeRender() {
                        super.onBeforeRender();
                        // Clears the label text after the parent's render step, so the cell shows
                        // only the styling added below.
                        setText("");
                    }
                });

                //set the group's sync state by comparing with the existing Artifactory groups
                LdapGroupModel ldapGroup = rowModel.getObject();
                // A group object built from just the name is looked up with indexOf, so a match
                // depends on how the group type defines equals.
                MutableGroupInfo group = InfoFactoryHolder.get().createGroup(ldapGroup.getGroupName());
                int isInArtifactoryIndex = artifactoryGroups.indexOf(group);
                if (isInArtifactoryIndex != -1) {
                    GroupInfo groupInfo = artifactoryGroups.get(isInArtifactoryIndex);
                    String realmAttributes = groupInfo.getRealmAttributes();
                    // The DN stored in the existing group's realm attributes is compared with the
                    // DN LDAP returned for the same name.
                    String dn = LdapGroupAttributeHelper.getDnFromRealmAttributes(
                            realmAttributes);
                    // Same name but different DN marks the row as needing an update, with warning
                    // styling. A matching DN marks it as already present, with true styling.
                    if (!dn.equals(ldapGroup.getGroupDn())) {
                        ldapGroup.setRequiredUpdate(LdapGroupModel.Status.REQUIRES_UPDATE);
                        item.add(new CssClass("WarnColumn"));
                        item.add(new CssClass("warn"));

                    }else{
                        ldapGroup.setRequiredUpdate(LdapGroupModel.Status.IN_ARTIFACTORY);
                        item.add(new CssClass("BooleanColumn"));
                        item.add(new CssClass("true"));
                    }
                } else {
                    // No existing group has this name, so the row gets DOES_NOT_EXIST and no extra
                    // styling.
                    ldapGroup.setRequiredUpdate(LdapGroupModel.Status.DOES_NOT_EXIST);
                }
            }
        };
        columns.add(bb);
        ldapGroups = Sets.newHashSet();


        // The "selected" property of each row model is bound to this checkbox, and the import
        // reads the rows' selection from the data provider.
        column = new SelectAllCheckboxColumn<LdapGroupModel>("Import", "selected", null) {
            @Override
            protected void onUpdate(FormComponent checkbox, LdapGroupModel rowObject, boolean value,
                    AjaxRequestTarget target) {
                super.onUpdate(checkbox, rowObject, value, target);
            }
        };
        columns.add(column);

        // Starts the table with the empty set assigned just above; rows appear only after Refresh
        // calls setData.
        groupTableDataProvider = new GroupTableDataProvider(ldapGroups);
        // The table shows five rows per page.
        groupsTable = new SortableTable("groupTable", columns, groupTableDataProvider, 5);
        border.add(groupsTable);

    }

    private void reloadGroups() {
        artifactoryGroups = userGroupService.getAllGroups();
    }

    private TitledAjaxSubmitLink createImportConnectionButton() {
        TitledAjaxSubmitLink submit = new TitledAjaxSubmitLink("importGroup", "Import", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {

                LdapGroupSetting ldapGroupSetting = (LdapGroupSetting) form.getDefaultModelObject();
                // Sends every row in the provider, with each row's selection flag, to the addon.
                List<LdapGroupModel> ldapGroups = groupTableDataProvider.getData();
                LdapGroupWebAddon ldapGroupWebAddon = addonsManager.addonByType(LdapGroupWebAddon.class);

                int importedGroups;
                try {
                    // The return value counts imported groups; any exception is logged, shown as
                    // an error, and ends the handler without repainting the table.
                    importedGroups = ldapGroupWebAddon.importExternalGroupsToArtifactory(ldapGroups,
                            ldapGroupSetting.getStrategy());
                } catch (Exception e) {
                    String message = "An error occurred during group import" + e.getMessage();
                    log.error(message);
                    error(message);
                    return;
                }
                // A count of zero is treated as nothing having been selected, and the handler
                // stops before refreshing the table.
                if (importedGroups == 0) {
                    error("Please select at least one group to import.");
                    return;
                }
                info("Groups successfully imported");
                configurationPanel.addHistory();
                target.add(groupsTable);
                // The table is rendered after onSubmit returns, so reloading here means the Sync
                // State column compares against the groups just imported.
                reloadGroups();
                AjaxUtils.refreshFeedback(target);
            }

        };

        return submit;
    }

    private TitledAjaxSubmitLink createSubmitButton(LdapGroupListPanel groupListPanel) {

        // The same link creates or saves, depending on the action the panel was opened with.
        String submitCaption = isCreate() ? "Create" : "Save";
        TitledAjaxSubmitLink submit = new TitledAjaxSubmitLink("submit", submitCaption, form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {

                LdapGroupSetting ldapSetting = (LdapGroupSetting) form.getDefaultModelObject();
                MutableCentralConfigDescriptor configDescriptor = centralConfigService.getMutableDescriptor();
                try {
                    // An edit updates the existing LDAP group setting in the descriptor; a create
                    // adds the setting. Both save and reload the whole descriptor.
                    if (!isCreate()) {
                        configDescriptor.getSecurity().ldapGroupSettingChanged(ldapSetting);
                        centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
                        // Messages go to the page rather than this panel because the modal is
                        // closed in the finally block.
                        getPage().info("Successfully updated LDAP settings '" + entity.getName() + "'");
                    } else {
                        configDescriptor.getSecurity().addLdapGroup(ldapSetting);
                        centralConfigService.saveEditedDescriptorAndReload(configDescriptor);
                        getPage().info("Successfully created LDAP settings '" + entity.getName() + "'");
                    }
                    configurationPanel.addHistory();
                    // The list panel gets the descriptor that was just saved, so its repaint shows
                    // the new or changed setting.
                    groupListPanel.setMutableDescriptor(configDescriptor);
                } catch (Exception e) {
                    log.error("Could not save LDAP group Settings {}", e);
                    getPage().error(" Could not save LDAP group settings '" + entity.getName() + "'");
                } finally {
                    AjaxUtils.refreshFeedback(target);
                    target.add(groupListPanel);
                    ModalHandler.closeCurrent(target);
                }
            }
        };
        return submit;
    }

    /**
     * Called when the strategy changes: builds the matching configuration panel for the given
     * setting and puts it in place of the current one.
     */
    public void switchPanel(AjaxRequestTarget target, LdapGroupPopulatorStrategies strategy,
            LdapGroupSetting ldapGroupSetting) {
        MarkupContainer container = (MarkupContainer) form.get("configurationBorder");
        AbstractLdapGroupConfigurationPanel newPanel = null;
        switch (strategy) {
            case HIERARCHICAL:
                newPanel = new HierarchyLdapGroupConfigurationPanel(GROUP_CONFIGURATION_PANEL, ldapGroupSetting);
                break;
            case STATIC:
                newPanel = new StaticLdapGroupConfigurationPanel(GROUP_CONFIGURATION_PANEL, ldapGroupSetting);
                break;
            case DYNAMIC:
                newPanel = new DynamicLdapGroupConfigurationPanel(GROUP_CONFIGURATION_PANEL, ldapGroupSetting);
                break;
            default:
                throw new IllegalStateException(
                        "Did not cover all enumeration of " + LdapGroupPopulatorStrategies.class);
        }
        // Unlike the constructor, the strategy is always applied here, whether the panel is
        // creating or editing.
        newPanel.applyStrategy(ldapGroupSetting);
        // The new panel has the same id as the old one, so addOrReplace swaps it inside
        // configurationBorder. The returned container is what gets repainted.
        MarkupContainer markupContainer = container.addOrReplace(newPanel);
        // Later addHistory calls from the Refresh, Import and Submit handlers depend on this
        // reassignment.
        configurationPanel = newPanel;
        target.add(markupContainer);
        AjaxUtils.refreshFeedback(target);
    }

    /**
     * Cancel link that gives the list panel a fresh mutable descriptor from the config service and
     * repaints it before the base link closes the modal.
     */
    private class LapGroupModalCloseLink extends ModalCloseLink {
        private final LdapGroupListPanel panel;

        public LapGroupModalCloseLink(String id, LdapGroupListPanel listPanel) {
            super(id);
            this.panel = listPanel;
        }

        @Override
        public void onClick(AjaxRequestTarget target) {
            // The descriptor is read again from the service rather than reused from this panel.
            panel.setMutableDescriptor(centralConfigService.getMutableDescriptor());
            target.add(panel);
            super.onClick(target);
        }
    }
}
