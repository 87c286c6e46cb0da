/*
 * Columns for the build licenses table in the conflicts view, where each row carries both a
 * license taken from properties and a license extracted from the artifact. Admins keep the
 * edit-license link, but there is no change-license link, and the shared columns come from the
 * base class. After those it appends a Found Licenses column, colored by comparing the two
 * licenses. Last comes an Override checkbox bound to the row's selected flag, enabled only for
 * overridable rows.
 */
package org.talleto.addon.license.ui.build;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.addon.model.license.ModuleLicenseModelWicket;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.table.columns.checkbox.StyledCheckboxColumn;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.actionable.link.ActionLink;
import org.jalrenor.build.api.Build;

public class BuildLicensesColumnsWithConflicts extends BuildLicensesColumns {
    public BuildLicensesColumnsWithConflicts(BuildLicensesPanel buildLicensesPanel, Build build) {
        super(buildLicensesPanel, build);
    }

    @Override
    public List<IColumn<ModuleLicenseModelWicket>> getColumns() {
        List<IColumn<ModuleLicenseModelWicket>> columns = Lists.newArrayList();

        columns.add(new ActionsColumn<ModuleLicenseModelWicket>("") {
            @Override
            protected Collection<? extends AbstractLink> getLinks(ModuleLicenseModelWicket actionableItem,
                    String linkId) {
                List<TitledAjaxLink> links = Lists.newArrayList();
                AuthorizationService authorizationService = ContextHelper.get().getAuthorizationService();
                LicenseInfo license = actionableItem.getLicense();
                // Unlike the base actions column, this one checks for a row with no license before
                // testing it, and offers no change-license link at all.
                if (authorizationService.isAdmin() && license != null && license.isValidLicense()) {
                    links.add(getEditLicenseLink(actionableItem, linkId));
                }
                for (ItemAction action : getActions(actionableItem)) {
                    if (action.isEnabled()) {
                        links.add(new ActionLink(linkId, action, actionableItem));
                    }
                }
                return links;
            }
        });

        addCommonColumns(columns);

        // Add the extracted license column
        columns.add(
                new PropertyColumn<ModuleLicenseModelWicket>(Model.of("Found Licenses"), "extractedLicense.name") {
                    @Override
                    public void populateItem(Item<ICellPopulator<ModuleLicenseModelWicket>> item,
                            String componentId, IModel<ModuleLicenseModelWicket> rowModel) {
                        // As in the base License column, the row object is read from the container
                        // two levels up, so the same cell-nesting depth is required.
                        MarkupContainer oddEvenItem = item.getParent().getParent();//the OddEvenItem container
                        ModuleLicenseModelWicket moduleModel = (ModuleLicenseModelWicket) oddEvenItem
                                .getDefaultModelObject();
                        addColorLabels(item, moduleModel);
                        super.populateItem(item, componentId, rowModel);
                    }
                });

        // Add a checkbox "override" column
        columns.add(new
                StyledCheckboxColumn<ModuleLicenseModelWicket>("Override", "selected", "selected") {
                    @Override
                    protected boolean isEnabled(ModuleLicenseModelWicket rowObject) {
                        // isEnabled returns false for rows that are not overridable, so the table
                        // enables the checkbox only where overriding is allowed.
                        return rowObject.isOverridable();
                    }
                });
        return columns;
    }

    /**
     * Colors a cell by comparing the property license with the extracted one, and rows that match
     * no branch get no class. If the property license is not found, the cell turns bold blue only
     * when the extracted license is found. Example: a found but unapproved property license with
     * an approved extracted one gives bold blue. A found property license with an unknown
     * extracted license gives gray, whatever the approval state.
     */
    private void addColorLabels(MarkupContainer cell, ModuleLicenseModelWicket rowModel) {
        LicenseInfo propLicense = rowModel.getLicense();
        LicenseInfo extractedLicense = rowModel.getExtractedLicense();
        if (propLicense.isNotFound() && extractedLicense.isFound()) {
            cell.add(new CssClass("bold-blue-listed-label"));
        } else if (propLicense.isFound()) {
            if (extractedLicense.isUnknown()) {
                cell.add(new CssClass("gray-listed-label"));
            } else if (propLicense.isUnknown() && extractedLicense.isFound()) {
                cell.add(new CssClass("bold-blue-listed-label"));
            } else if (!propLicense.isApproved() && extractedLicense.isApproved()) {
                cell.add(new CssClass("bold-blue-listed-label"));
            } else if (rowModel.isOverridable()) {
                if (propLicense.isApproved()) {
                    cell.add(new CssClass("dark-blue-listed-label"));
                } else {
                    cell.add(new CssClass("bold-blue-listed-label"));
                }
            }
        }
    }

}
