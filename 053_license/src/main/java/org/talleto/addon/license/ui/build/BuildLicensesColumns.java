/*
 * Defines the columns of the build licenses table, with one ModuleLicenseModelWicket per row: an
 * actions column, then artifact id, scopes, repo path and a license column colored by approval
 * state. The actions column offers admins an edit-license modal for valid licenses, and offers
 * users who may annotate the row's path a change-license modal. When that modal calls refresh,
 * BuildLicenseRefreshBehavior replaces the licenses panel with a fresh one for the same build.
 * Both the modal's current values, read from repoPathToModelsMap, and the refresh depend on the
 * owning BuildLicensesPanel. addCommonColumns and getEditLicenseLink are protected so the
 * conflicts subclass can reuse them.
 */
package org.talleto.addon.license.ui.build;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.license.service.LicensesService;
import org.talleto.addon.license.ui.config.LicenseCreateUpdatePanel;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.addon.wicket.LicensesWebAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.license.ArtifactLicenseModel;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.modal.links.ModalShowLink;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.component.table.groupable.column.GroupableColumn;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.actionable.link.ActionLink;
import org.talleto.webapp.wicket.panel.tabbed.StyledTabbedPanel;
import org.jalrenor.build.api.Build;

public class BuildLicensesColumns implements LicensesTableColumns {
    /**
     * The build license grid panel
     */
    private final BuildLicensesPanel buildLicensesPanel;

    /**
     * The build from which the licenses are taken
     */
    private final Build build;

    /**
     * Matches rows whose id equals the given id exactly; getCurrentValues uses it to pick out,
     * among all rows under one repo path, those of the same artifact.
     */
    private static class SameIdPredicate implements Predicate<ModuleLicenseModelWicket> {
        private String id;

        private SameIdPredicate(String id) {
            this.id = id;
        }

        @Override
        public boolean apply(@Nonnull ModuleLicenseModelWicket input) {
            return input.getId().equals(id);
        }
    }

    public BuildLicensesColumns(BuildLicensesPanel buildLicensesPanel, Build build) {
        this.buildLicensesPanel = buildLicensesPanel;
        this.build = build;
    }

    @Override
    public List<IColumn<ModuleLicenseModelWicket>> getColumns() {
        List<IColumn<ModuleLicenseModelWicket>> columns = Lists.newArrayList();

        // Links are built for each row when the column asks for them, so the permission checks use
        // the current user; the order is edit, then change, then the item actions.
        columns.add(new ActionsColumn<ModuleLicenseModelWicket>("") {
            @Override
            protected Collection<? extends AbstractLink> getLinks(ModuleLicenseModelWicket actionableItem,
                    String linkId) {
                AuthorizationService authorizationService = ContextHelper.get().getAuthorizationService();
                List<TitledAjaxLink> links = Lists.newArrayList();
                // The edit license link
                if (authorizationService.isAdmin() && actionableItem.getLicense().isValidLicense()) {
                    TitledAjaxLink editLink = getEditLicenseLink(actionableItem, linkId);
                    links.add(editLink);
                }
                // set-property link
                RepoPath repoPath = actionableItem.getRepoPath();
                // A row without a repo path gets no change link, because the change panel needs a
                // path to build its property item from.
                if (repoPath != null && authorizationService.canAnnotate(repoPath)) {
                    links.add(getChangeLicenseLink(linkId, repoPath, actionableItem));
                }
                // getActions comes from ActionsColumn; only actions that report themselves enabled
                // become links.
                for (ItemAction action : getActions(actionableItem)) {
                    if (action.isEnabled()) {
                        links.add(new ActionLink(linkId, action, actionableItem));
                    }
                }
                return links;
            }
        });

        addCommonColumns(columns);

        return columns;
    }

    private TitledAjaxLink getChangeLicenseLink(String linkId, final RepoPath repoPath,
            final ModuleLicenseModelWicket actionableItem) {
        // The panel comes from whichever LicensesWebAddon the AddonsManager returns, not from this
        // class; it gets a refresh behavior bound to this table's panel and build, and the valid
        // licenses currently shown for this artifact under repoPath as its existing values.
        TitledAjaxLink changeLicenseLink = new ModalShowLink(linkId, "Change License") {
            @Override
            protected BaseModalPanel getModelPanel() {
                AddonsManager addonsManager = ContextHelper.get().beanForType(AddonsManager.class);
                LicensesWebAddon licensesAddon = addonsManager.addonByType(LicensesWebAddon.class);
                return licensesAddon.getChangeLicensePanel(
                        BuildLicensesColumns.this.getRefreshBehavior(),
                        repoPath,
                        getCurrentValues(actionableItem.getId(), repoPath));
            }
        };
        changeLicenseLink.add(new CssClass("icon-link"));
        changeLicenseLink.add(new CssClass("UpdateAction"));
        return changeLicenseLink;
    }

    /**
     * Adds the four columns shared with the conflicts table, in the order artifact id, scopes,
     * repo path, license; both getColumns versions put their own actions column before them, and
     * the subclass appends more columns after them.
     */
    protected void addCommonColumns(List<IColumn<ModuleLicenseModelWicket>> columns) {
        columns.add(new PropertyColumn(Model.of("Artifact ID"), "id", "id"));
        columns.add(new GroupableColumn(Model.of("Scopes"), "scopeNames", "scopeNames"));

        // add the repoPath column
        columns.add(new PropertyColumn<ModuleLicenseModelWicket>(Model.of("Repo Path"), "repoPath", "repoPath") {
            @Override
            public void populateItem(
                    Item<ICellPopulator<ModuleLicenseModelWicket>> iCellPopulatorItem, String componentId,
                    IModel<ModuleLicenseModelWicket> rowModel) {
                // A row with no repo path gets a fixed explanatory label instead of the property
                // value, which would otherwise render an empty or null path.
                if (rowModel.getObject().getRepoPath() == null) {
                    iCellPopulatorItem.add(new Label(componentId,
                            "No path found (externally resolved or deleted/overwritten)"));
                } else {
                    super.populateItem(iCellPopulatorItem, componentId, rowModel);
                }
            }
        });

        // Add the License column
        columns.add(new GroupableColumn<ModuleLicenseModelWicket>(Model.of("License"), "license.name", "license.name") {
            @Override
            public void populateItem(Item<ICellPopulator<ModuleLicenseModelWicket>> item, String componentId,
                    IModel<ModuleLicenseModelWicket> rowModel) {
                // Coloring reads the row object from the container two levels above the cell and
                // casts it to ModuleLicenseModelWicket, so this depends on the table keeping that
                // nesting depth for its cells.
                MarkupContainer oddEvenItem = item.getParent().getParent();//the OddEvenItem container
                ModuleLicenseModelWicket moduleModel = (ModuleLicenseModelWicket) oddEvenItem.getDefaultModelObject();
                addColorLabels(item, moduleModel);
                super.populateItem(item, componentId, rowModel);
            }
        });
    }

    protected TitledAjaxLink getEditLicenseLink(final ModuleLicenseModelWicket actionableItem, String linkId) {
        TitledAjaxLink editLink = new ModalShowLink(linkId, "Edit License") {
            @Override
            protected BaseModalPanel getModelPanel() {
                // The license is fetched again by name from LicensesService instead of using the
                // row's copy; the result is wrapped in an ArtifactLicenseModel for an UPDATE
                // panel, which is given buildLicensesPanel.
                LicensesService licensesService = ContextHelper.get().beanForType(LicensesService.class);
                LicenseInfo licenseInfo = licensesService.getLicenseByName(actionableItem.getLicense().getName());
                return new LicenseCreateUpdatePanel(CreateUpdateAction.UPDATE,
                        new ArtifactLicenseModel(licenseInfo), buildLicensesPanel);
            }
        };
        editLink.add(new CssClass("icon-link"));
        editLink.add(new CssClass("UpdateAction"));
        return editLink;
    }

    private EditValueButtonRefreshBehavior getRefreshBehavior() {
        return new BuildLicenseRefreshBehavior(buildLicensesPanel, build);
    }

    /**
     * Runs after a license change. It replaces the child at index 4 of the parent
     * StyledTabbedPanel with a new BuildLicensesPanel for the same build and re-renders the whole
     * tab panel through the Ajax target; valueStrings is ignored. The licenses panel's parent must
     * be a StyledTabbedPanel, or the cast throws a ClassCastException.
     */
    private static class BuildLicenseRefreshBehavior implements EditValueButtonRefreshBehavior {

        private BuildLicensesPanel parent;
        private final Build build;

        private BuildLicenseRefreshBehavior(BuildLicensesPanel parent, Build build) {
            this.parent = parent;
            this.build = build;
        }

        @Override
        public void refresh(String[] valueStrings, AjaxRequestTarget target) {
            StyledTabbedPanel tabs = (StyledTabbedPanel) parent.getParent();
            Component licensesTab = tabs.get(4); //0-based
            String id = licensesTab.getId();
            licensesTab.replaceWith(new BuildLicensesPanel(id, build));
            target.add(tabs);
        }
    }

    /**
     * Returns the valid licenses of all rows under repoPath that share the artifact id, in map
     * order. For example, if the path has rows for ids a, a and b and only the first a has a valid
     * license, the result holds one entry.
     */
    private List<LicenseInfo> getCurrentValues(String id, RepoPath repoPath) {
        List<LicenseInfo> licenseInfos = Lists.newArrayList();
        Iterable<ModuleLicenseModelWicket> modelsWithSameId = Iterables
                .filter(buildLicensesPanel.repoPathToModelsMap.get(repoPath), new SameIdPredicate(id));
        for (ModuleLicenseModelWicket moduleLicenseModel : modelsWithSameId) {
            LicenseInfo licenseInfo = moduleLicenseModel.getLicense();
            if (licenseInfo.isValidLicense()) {
                licenseInfos.add(licenseInfo);
            }
        }
        return licenseInfos;
    }

    /**
     * Picks one base color: gray for a neutral row with an unapproved license, black for any other
     * unapproved license, green otherwise. A not-found license also gets orange on top, so a cell
     * can carry two classes; an unapproved, not-found, non-neutral license gets black plus orange.
     */
    private void addColorLabels(MarkupContainer cell, ModuleLicenseModelWicket rowModel) {
        if (rowModel.isNeutral() && !rowModel.getLicense().isApproved()) {
            cell.add(new CssClass("gray-listed-label"));
        } else if (!rowModel.getLicense().isApproved()) {
            cell.add(new CssClass("black-listed-label"));
        } else {
            cell.add(new CssClass("green-listed-label"));
        }
        if (rowModel.getLicense().isNotFound()) {
            cell.add(new CssClass("orange-listed-label"));
        }
    }
}
