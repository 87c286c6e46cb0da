/*
 * Shows a build's module licenses in a groupable table, where the user can filter them, auto-find
 * licenses, override conflicting ones and export the shown rows as CSV. createModel loads license
 * models per repo path from LicensesService and builds a scope index and the set of published
 * modules from them. updateTableModel then filters and sorts those models into the table's data
 * provider, and every table created here shares that one provider. The Auto-find link reloads with
 * extraction. When it finds conflicts, it swaps in conflict columns and may reveal Apply and
 * Cancel. Apply writes the selected overrides as path properties and reloads; Cancel restores the
 * plain columns.
 */
package org.talleto.addon.license.ui.build;

import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.Session;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.resource.StringResourceStream;
import org.talleto.addon.license.service.LicensesService;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.api.build.BuildService;
import org.talleto.api.license.LicenseInfo;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.DownloadButton;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.links.TitledAjaxSubmitLink;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.component.table.groupable.GroupableTable;
import org.talleto.common.wicket.component.table.groupable.provider.GroupableDataProvider;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.repo.RepoPath;
import org.jalrenor.build.api.Build;

public class BuildLicensesPanel extends Panel {

    private static final String LICENSES_CSV_FILE_NAME = "licenses.csv";
    private static final String TABLE_ID = "modules";

    @SpringBean
    private BuildService buildService;

    @SpringBean
    private LicensesService licensesService;

    private Build build;
    private Form<Object> form;
    private TitledAjaxSubmitLink apply;
    private TitledAjaxLink cancel;

    /**
     * Scopes that currently filter the table. Each updateTableModel call replaces them, so Apply
     * refilters with the user's last choice.
     */
    private Set<String> scopes;
    private List<ModuleLicenseModelWicket> models;
    /**
     * Loaded models keyed by artifact path; updateLicenses reads it to keep the licenses on a path
     * that were not overridden.
     */
    public Multimap<RepoPath, ModuleLicenseModelWicket> repoPathToModelsMap;
    private Multimap<String, ModuleLicenseModelWicket> scopeToModelsMap;
    /**
     * Models of the build's own modules, which are removed from the table unless published
     * artifacts are included.
     */
    private Set<ModuleLicenseModelWicket> publishedModuleLicenseModels;
    private final SummaryPanel summaryPanel;

    @SuppressWarnings({"AnonymousHasLambdaAlternative"})
    public BuildLicensesPanel(String id, final Build build) {
        super(id);
        setOutputMarkupId(true);
        this.build = build;
        form = new SecureForm("form");

        // get the scopes from the build
        scopes = buildService.findScopes(build);
        // Falls back to a single scope, because an empty scope set would leave the filtering set
        // in updateTableModel empty and the table blank.
        if (scopes.isEmpty()) {
            scopes = Sets.newHashSet("unspecified");
        }

        // createModel must run before updateTableModel, because it fills the scope map and
        // published set that the filter reads.
        models = createModel(false);
        LicensesTableColumns columns = new BuildLicensesColumns(this, build);
        addTable(models, columns);

        // The table must already be in the form at this point, since updateTableModel reaches the
        // provider through form.get(TABLE_ID).
        updateTableModel(scopes, false);

        summaryPanel = new SummaryPanel("summary", this);
        summaryPanel.setOutputMarkupId(true);
        form.add(summaryPanel);

        // The handler runs only on a click, and by then apply and cancel have been assigned
        // further down; that is why they are fields rather than locals.
        final TitledAjaxLink extract = new TitledAjaxLink("extract", "Auto-find Licenses") {
            @Override
            public void onClick(AjaxRequestTarget target) {
                Session.get().cleanupFeedbackMessages();

                // Reloads with autoFind true, then refilters with the current scopes and the scope
                // panel's published-artifacts flag.
                models = createModel(true);
                BuildLicensesScopePanel scopesPanel = (BuildLicensesScopePanel) form.get("scopes");
                updateTableModel(scopes, scopesPanel.isIncludePublishedArtifacts());
                List<ModuleLicenseModelWicket> displayedLicenses = getDisplayedLicenses();
                if (ModuleFilterHelper.hasConflicts(displayedLicenses)) {
                    ModulesLicensesDataProvider provider = getTableDataProvider();

                    Set<ModuleLicenseModelWicket> unknownLicenses = ModuleFilterHelper.getUnknownLicenses(displayedLicenses);
                    if (unknownLicenses.size() > 0) {
                        warn("License search completed with unknown licenses. " +
                                "Please check configured licenses");
                    }

                    // Whether any shown row can be selected for override decides both the warning
                    // text and whether Apply and Cancel appear.
                    boolean anySelected = Iterables.any(displayedLicenses, ModuleFilterHelper.SELECTABLE_PREDICATE);
                    if (anySelected) {
                        warn("License search completed with conflicts. " +
                                "Please select the licenses you wish to override.");
                    } else {
                        warn("License search completed with conflicts");
                    }

                    // reset grouping and sorting
                    provider.setGroupParam(null);
                    provider.setSort(null);
                    // Apply and Cancel are revealed only when there is a row to override or an
                    // unknown license to review.
                    if (anySelected || unknownLicenses.size() > 0) {
                        apply.setVisible(true);
                        cancel.setVisible(true);
                    }

                    LicensesTableColumns columns = new BuildLicensesColumnsWithConflicts(BuildLicensesPanel.this, build);
                    // The replacement reuses the same provider, so the filtered rows survive the
                    // column swap; a page size of Integer.MAX_VALUE puts every row on one page.
                    getTable().replaceWith(new GroupableTable<ModuleLicenseModelWicket>(TABLE_ID,
                            columns.getColumns(), provider, Integer.MAX_VALUE));
                    target.add(getTable());
                } else {
                    target.add(getTable());
                    apply.setVisible(false);
                    cancel.setVisible(false);
                    info("License search completed with no new information or conflicts.");
                }

                target.add(form);
                AjaxUtils.refreshFeedback(target);
            }
        };
        // Auto-find is disabled for builds that the build service reports as generic.
        extract.setEnabled(!buildService.isGenericBuild(build));
        form.add(extract);
        form.add(new HelpBubble("extract.help", new ResourceModel("extract.help")));


        Component exportToCsv = new DownloadButton("export", "Export to CSV") {
            @Override
            protected StringResourceStream getResourceStream() {
                // Exports only the rows the provider currently holds, that is, after scope and
                // published filtering.
                List<ModuleLicenseModelWicket> tableModel = getDisplayedLicenses();
                String csv = licensesService.generateCsvFromModelWicket(tableModel);
                return new StringResourceStream(csv, "text/csv");
            }

            @Override
            public String getFileName() {
                return LICENSES_CSV_FILE_NAME;
            }
        };

        form.add(new BuildLicensesScopePanel("scopes", build) {
            @Override
            protected void updateModelInPanel(AjaxRequestTarget target, Set<String> selectedScopes) {
                // includePublishedArtifacts is the scope panel's own field, so the table follows
                // the panel's checkbox.
                updateTableModel(selectedScopes, includePublishedArtifacts);
                target.addComponent(getTable());
                target.addComponent(getSummaryPanel());
                AjaxUtils.refreshFeedback(target);
            }
        });

        form.add(exportToCsv);

        apply = new TitledAjaxSubmitLink("apply", "Override Selected Licenses", form) {
            @SuppressWarnings({"unchecked"})
            @Override
            protected void onSubmit(AjaxRequestTarget target, Form form) {
                Session.get().cleanupFeedbackMessages();
                ModulesLicensesDataProvider provider = getTableDataProvider();
                // Overrides come from the rows in the provider, not from all loaded models, so
                // rows filtered out by scope are never written.
                List<ModuleLicenseModelWicket> viewableModels = provider.getData();
                updateLicenses(viewableModels);

                // Reloads without auto-find so the table shows what is now stored, then refilters
                // with the last scopes and with published artifacts excluded.
                models = createModel(false);
                updateTableModel(scopes, false);

                info("Licenses were updated successfully");

                Component component = form.get(TABLE_ID);
                LicensesTableColumns columns = new BuildLicensesColumns(BuildLicensesPanel.this, build);
                // Restores the plain columns around the same provider, which updateTableModel has
                // just refilled.
                component.replaceWith(new GroupableTable<ModuleLicenseModelWicket>(TABLE_ID,
                        columns.getColumns(), provider, Integer.MAX_VALUE));
                target.add(form);
                target.add(component);
                cancel.setVisible(false);
                apply.setVisible(false);
                AjaxUtils.refreshFeedback(target);
            }
        };
        //Enables the submit button on enter key
        form.add(new DefaultButtonBehavior(apply));
        apply.setVisible(false);

        form.add(apply);

        cancel = new TitledAjaxLink("cancel", "Cancel") {
            @SuppressWarnings({"unchecked"})
            @Override
            public void onClick(AjaxRequestTarget target) {
                Session.get().cleanupFeedbackMessages();
                Component component = form.get(TABLE_ID);
                LicensesTableColumns columns = new BuildLicensesColumns(BuildLicensesPanel.this, build);
                // Only the columns change here: with no reload, the provider keeps the rows from
                // the last auto-find.
                GroupableDataProvider<ModuleLicenseModelWicket> dataProvider = getTableDataProvider();
                GroupableTable<ModuleLicenseModelWicket> groupableTable = new GroupableTable<ModuleLicenseModelWicket>(TABLE_ID,
                        columns.getColumns(), dataProvider, Integer.MAX_VALUE);
                component.replaceWith(groupableTable);
                target.add(form);
                target.add(component);
                cancel.setVisible(false);
                apply.setVisible(false);
                AjaxUtils.refreshFeedback(target);
            }
        };
        cancel.setVisible(false);

        form.add(cancel);

        add(form);
    }

    public void licenseUpdated(LicenseInfo licenseInfo) {
        for (ModuleLicenseModelWicket model : models) {
            // Each model whose license equals the given one is pointed at the passed instance, so
            // all matching rows share it.
            if (model.getLicense().equals(licenseInfo)) {
                model.setLicense(licenseInfo);
            }
        }
    }

    /**
     * Passes autoFind through to the service and rebuilds the scope index and the published set
     * from the result. The returned list is unfiltered, so callers refilter with updateTableModel
     * afterwards.
     */
    List<ModuleLicenseModelWicket> createModel(boolean autoFind) {

        repoPathToModelsMap = licensesService.populateLicenseInfoSynchronouslyWicket(build, autoFind);
        scopeToModelsMap = ModuleFilterHelper.getModuleScopeMapping(repoPathToModelsMap.values());
        publishedModuleLicenseModels = ModuleFilterHelper.getPublishedModulesFromModelList(repoPathToModelsMap.values(),
                build.getModules());
        return Lists.newArrayList(repoPathToModelsMap.values());
    }

    /**
     * Keeps the models found under any included scope, drops the build's published modules unless
     * they are included, and keeps the order of models before sorting by status. For example, with
     * scopes {compile, test}, where A is only in compile and B is in test and published, the table
     * gets A alone when isWithPublishedArtifacts is false, and A and B otherwise.
     */
    public void updateTableModel(Set<String> includedScopes, final boolean isWithPublishedArtifacts) {
        scopes = includedScopes;

        final Set<ModuleLicenseModelWicket> filteringSet = Sets.newHashSet();
        for (final String scope : scopes) {
            filteringSet.addAll(scopeToModelsMap.get(scope));
        }

        if (!isWithPublishedArtifacts) {
            filteringSet.removeAll(publishedModuleLicenseModels);
        }

        List<ModuleLicenseModelWicket> sortedLicenseModelList =
                Lists.newArrayList(
                        Iterables.filter(models, new Predicate<ModuleLicenseModelWicket>() {
                            @Override
                            public boolean apply(ModuleLicenseModelWicket input) {
                                // Membership relies on the models' equals and hashCode, since
                                // filteringSet is a hash set.
                                return filteringSet.contains(input);
                            }
                        }));
        ModuleFilterHelper.sortModelsAccordingToStatus(sortedLicenseModelList);

        getTableDataProvider().setData(sortedLicenseModelList);
    }

    private void addTable(List<ModuleLicenseModelWicket> models, LicensesTableColumns columns) {
        // Every later table reuses this provider, so getTableDataProvider can cast back to its
        // type.
        ModulesLicensesDataProvider dataProvider = new ModulesLicensesDataProvider(models);
        List<IColumn<ModuleLicenseModelWicket>> iColumns = columns.getColumns();
        GroupableTable<ModuleLicenseModelWicket> table =
                new GroupableTable<ModuleLicenseModelWicket>(TABLE_ID, iColumns, dataProvider, Integer.MAX_VALUE);
        form.add(table);
    }

    @SuppressWarnings({"unchecked"})
    public SortableTable<ModuleLicenseModelWicket> getTable() {
        return (SortableTable<ModuleLicenseModelWicket>) form.get(TABLE_ID);
    }

    List<ModuleLicenseModelWicket> getDisplayedLicenses() {
        return getTableDataProvider().getData();
    }

    @SuppressWarnings({"unchecked"})
    ModulesLicensesDataProvider getTableDataProvider() {
        // The cast holds because each table put under TABLE_ID here is built with this panel's
        // ModulesLicensesDataProvider.
        return (ModulesLicensesDataProvider) getTable().getSortableDataProvider();
    }

    public SummaryPanel getSummaryPanel() {
        return summaryPanel;
    }

    /**
     * Example: path P holds rows with licenses L1 and L2, and only the L1 row is selected, with
     * extracted license E. P is then written with {E, L2}. Paths with no selected row are not
     * written at all.
     */
    private void updateLicenses(List<ModuleLicenseModelWicket> viewableModels) {
        // the selected licenses to override
        Iterable<ModuleLicenseModelWicket> toOverride = Iterables.filter(viewableModels,
                ModuleFilterHelper.SELECTED_LICENSES);

        Multimap<RepoPath, LicenseInfo> licensesToWrite = HashMultimap.create();
        Multimap<RepoPath, LicenseInfo> overriddenLicenses = HashMultimap.create();
        // Populate with all the overridden literals
        for (ModuleLicenseModelWicket checkedLicenseModel : toOverride) {
            RepoPath path = checkedLicenseModel.getRepoPath();
            // The extracted license replaces the shown one on that path. The shown one is
            // remembered so the loop below does not write it back.
            licensesToWrite.put(path, checkedLicenseModel.getExtractedLicense());

            overriddenLicenses.put(path, checkedLicenseModel.getLicense());
        }

        // Enrich the set with non-overriden licenses
        for (RepoPath path : licensesToWrite.keySet()) {
            // The path's other licenses are kept, so overriding one of several licenses does not
            // drop the rest.
            for (ModuleLicenseModelWicket licenseExistingOnPath : repoPathToModelsMap.get(path)) {
                if (!overriddenLicenses.get(path).contains(licenseExistingOnPath.getLicense())) {
                    licensesToWrite.put(path, licenseExistingOnPath.getLicense());
                }
            }
        }

        boolean hadErrors = false;
        // Write the licenses
        for (RepoPath path : licensesToWrite.keySet()) {
            // save the licenses as props on the file
            if (!licensesService.setLicensePropsOnPath(path, Sets.newHashSet(licensesToWrite.get(path)))) {
                // A failed path does not stop the loop, so the remaining paths are still written.
                hadErrors = true;
            }
        }
        // Report all the failures as one error message
        if (hadErrors) {
            error("Failed to set properties on some artifacts, check the log for more info");
        }
    }

}
