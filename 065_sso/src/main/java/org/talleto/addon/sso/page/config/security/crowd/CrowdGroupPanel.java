/*
 * Builds the panel that fetches Crowd groups and imports selected ones as external groups. Its
 * inner form shares the settings form's model, and both buttons submit the page's settings form,
 * so the typed, unsaved connection settings and the user-name filter are used. Refresh asks the
 * Crowd addon for groups, marks those already present among the external groups, and puts them
 * into the shared data provider. Import reads the same provider list, keeps the rows whose import
 * checkbox is ticked, and creates each missing group with realm "crowd". Refresh has to run before
 * Import, because the provider starts empty.
 */
package org.talleto.addon.sso.page.config.security.crowd;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.wicket.CrowdWebAddon;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.panel.titled.TitledActionPanel;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.component.table.columns.BooleanColumn;
import org.talleto.common.wicket.component.table.columns.checkbox.SelectAllCheckboxColumn;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.descriptor.security.sso.CrowdSettings;
import org.talleto.factory.InfoFactory;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrowdGroupPanel extends TitledActionPanel {
    private static final Logger log = LoggerFactory.getLogger(CrowdGroupPanel.class);

    /**
     * The table and its provider are fields so both button handlers can reach the same rows and
     * re-render the table.
     */
    private SortableTable<CrowdGroup> groupsTable;
    private GroupTableDataProvider groupTableDataProvider;
    @SpringBean
    private AddonsManager addonsManager;
    @SpringBean
    private UserGroupService userGroupService;
    /**
     * Filter text bound to the userName text field through a PropertyModel on this panel. It is
     * passed unchanged to the addon's group lookup.
     */
    @WicketProperty
    private String userName;
    private TitledAjaxSubmitLink importGroupsButton;
    private TitledAjaxSubmitLink refreshGroupsButton;

    public CrowdGroupPanel(String id, Form parentForm) {
        super(id);
        // The inner form reuses the parent form's model, so the buttons' isEnabled checks read the
        // same CrowdSettings object the page edits.
        Form form = new SecureForm("form", parentForm.getModel());
        form.add(new HelpBubble("filter.help", new ResourceModel("filter.help")));
        TextField<String> username = new TextField<>("userName",
                new PropertyModel<String>(this, "userName"));
        form.add(username);
        // Both buttons get the page's form, so clicking either one processes all settings fields
        // before its handler runs.
        form.add(createRefreshGroupsButton(parentForm));
        form.add(createImportGroupsButton(parentForm));
        addTable(form);
        add(form);
    }

    private void addTable(Form form) {
        List<IColumn<CrowdGroup>> columns = Lists.newArrayList();
        columns.add(new PropertyColumn<>(Model.of("Group Name"), "groupName"));
        columns.add(new PropertyColumn<>(Model.of("Description"), "description"));
        // Shows the flag that Refresh and Import set when a group with that name already exists.
        columns.add(new BooleanColumn(Model.of("Synced"), "existsInArtifactory"));
        // Ticking a row's checkbox writes its importIntoArtifactory property, which the Import
        // handler filters on.
        columns.add(new SelectAllCheckboxColumn<CrowdGroup>("Import", "importIntoArtifactory", null) {
            @Override
            protected void onUpdate(FormComponent checkbox, CrowdGroup rowObject, boolean value, AjaxRequestTarget
                    target) {
                super.onUpdate(checkbox, rowObject, value, target);
                // The import button is re-rendered after every single or select-all change.
                target.add(importGroupsButton);
            }

            @Override
            protected void onSelectAllUpdate(AjaxRequestTarget target) {
                target.add(importGroupsButton);
            }
        });
        // The provider starts with no rows, and the table shows 10 rows per page.
        groupTableDataProvider = new GroupTableDataProvider(Sets.<CrowdGroup>newHashSet());
        groupsTable = new SortableTable<>("groupTable", columns, groupTableDataProvider, 10);
        form.add(groupsTable);
    }

    private TitledAjaxSubmitLink createRefreshGroupsButton(Form form) {
        refreshGroupsButton = new TitledAjaxSubmitLink("showGroup", "Refresh", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                Set<CrowdGroup> groups;
                CrowdWebAddon ssoAddon = addonsManager.addonByType(CrowdWebAddon.class);
                try {
                    // The settings come from the just-submitted form, so a lookup can be tried
                    // before the settings are saved.
                    CrowdSettings currentCrowdSettings = (CrowdSettings) form.getModelObject();
                    groups = ssoAddon.findCrowdGroups(userName, currentCrowdSettings);
                } catch (Exception e) {
                    error(e.getMessage());
                    target.add(groupsTable);
                    AjaxUtils.refreshFeedback(target);
                    return;
                }

                // Each fetched group is checked by building a GroupInfo with the same name and
                // looking for an equal entry among the existing external groups. For example, if
                // Crowd returns "dev" and "qa" and only "dev" exists, only "dev" is marked synced.
                if (!groups.isEmpty()) {
                    InfoFactory factory = InfoFactoryHolder.get();
                    List<GroupInfo> artifactoryExternalGroups = new ArrayList<>(userGroupService.getAllExternalGroups().values());
                    for (CrowdGroup group : groups) {
                        MutableGroupInfo groupToFind = factory.createGroup(group.getGroupName());
                        if (artifactoryExternalGroups.contains(groupToFind)) {
                            group.setExistsInArtifactory(true);
                        }
                    }
                }
                // This replaces the provider's contents in place, so the list later read by Import
                // is the one shown in the table.
                groupTableDataProvider.setData(groups);
                target.add(groupsTable);

                // A successful call that returns no groups produces a warning rather than the
                // success message.
                if (CollectionUtils.isNullOrEmpty(groups)) {
                    warn("No groups were retrieved from Crowd");
                } else {
                    info("Crowd groups retrieved successfully");
                }
                AjaxUtils.refreshFeedback(target);
            }

            @Override
            public boolean isEnabled() {
                // The button is enabled whenever the shared model's integration flag is set.
                return ((CrowdSettings) form.getModelObject()).isEnableIntegration();
            }
        };
        return refreshGroupsButton;
    }

    private TitledAjaxSubmitLink createImportGroupsButton(Form form) {
        importGroupsButton = new TitledAjaxSubmitLink("importGroup", "Import", form) {
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
                // These are the rows from the last successful Refresh, carrying the import flags
                // set through the checkbox column.
                List<CrowdGroup> groups = groupTableDataProvider.getData();
                if (CollectionUtils.isNullOrEmpty(groups)) {
                    warn("No groups were selected for import");
                } else {
                    // Iterables.filter returns a lazy view, which is evaluated once by isEmpty and
                    // again by the loop.
                    Iterable<CrowdGroup> groupsToImport = Iterables.filter(groups, new Predicate<CrowdGroup>() {
                        @Override
                        public boolean apply(@Nonnull CrowdGroup input) {
                            return input.isImportIntoArtifactory();
                        }
                    });
                    if (Iterables.isEmpty(groupsToImport)) {
                        warn("No groups were selected for import");
                        AjaxUtils.refreshFeedback(target);
                        return;
                    }
                    List<GroupInfo> artifactoryExternalGroups = new ArrayList<>(userGroupService.getAllExternalGroups().values());
                    InfoFactory factory = InfoFactoryHolder.get();
                    for (CrowdGroup group : groupsToImport) {
                        MutableGroupInfo newGroup = factory.createGroup(group.getGroupName());
                        // Groups that already exist are skipped, so re-importing the same
                        // selection creates no duplicates. For example, with "dev" and "qa"
                        // selected and "dev" present, only "qa" is created.
                        if (!artifactoryExternalGroups.contains(newGroup)) {
                            newGroup.setDescription(group.getDescription());
                            newGroup.setRealm("crowd");
                            userGroupService.createGroup(newGroup);
                            group.setExistsInArtifactory(true);
                        }
                    }
                    // The success message is shown whenever at least one row was selected,
                    // including when every selected group already existed.
                    info("Groups imported successfully");
                    target.add(groupsTable);
                }
                AjaxUtils.refreshFeedback(target);
            }

            @Override
            public boolean isEnabled() {
                return ((CrowdSettings) form.getModelObject()).isEnableIntegration();
            }
        };
        return importGroupsButton;
    }

    /**
     * Called by the integration checkbox handler in CrowdConfigPanel when the checkbox is toggled.
     */
    void setComponentsEnabledStatus(boolean status) {
        importGroupsButton.setEnabled(status);
        refreshGroupsButton.setEnabled(status);
    }

    @Override
    public String getTitle() {
        return "Synchronize Crowd Groups";
    }
}
