/*
 * Lists the configured licenses in a table where admins can create, edit, delete, toggle approval
 * and export them as XML. The constructor loads licenses from LicensesService once, drops invalid
 * ones and keeps them as ArtifactLicenseModel objects in models, which backs the table. Create and
 * edit open LicenseCreateUpdatePanel with this panel as parent, so that dialog can append to
 * models and redraw the table. Deletes and status toggles call the service and then change the
 * list or the model in place. Export reads fresh data from the service rather than from models.
 */
package org.talleto.addon.license.ui.config;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.ajax.AjaxEventBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.link.PopupSettings;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.apache.wicket.util.resource.StringResourceStream;
import org.talleto.addon.license.reader.LicencesReaderWriter;
import org.talleto.addon.license.service.LicensesService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.license.ArtifactLicenseModel;
import org.talleto.api.license.LicenseInfo;
import org.talleto.api.license.LicensesInfo;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.links.DownloadButton;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.panel.list.ModalListPanel;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.security.AccessLogger;

public class LicensesPanel extends ModalListPanel<ArtifactLicenseModel> {

    @SpringBean
    private LicensesService licensesService;

    private List<ArtifactLicenseModel> models;

    public LicensesPanel(String id) {
        super(id);
        LicensesInfo licenseInfo = licensesService.getArtifactLicensesInfo();
        // Copying into a new ArrayList lets removeIf work on a mutable list of our own instead of
        // the collection returned by the service.
        List<LicenseInfo> licenseInfos = Lists.newArrayList(licenseInfo.getLicenses());
        Iterables.removeIf(licenseInfos, LicenseInfo.NOT_VALID_LICENSE_PREDICATE);

        // Iterables.transform returns a lazy view; wrapping it in a new list builds the models
        // once and gives a mutable list that create and delete can change.
        models = Lists.newArrayList(Iterables.transform(licenseInfos,
                new Function<LicenseInfo, ArtifactLicenseModel>() {
                    @Override
                    public ArtifactLicenseModel apply(LicenseInfo input) {
                        return new ArtifactLicenseModel(input);
                    }
                }));

        // set markup Id so ajax can update it
        setOutputMarkupId(true);

        // sort by name ascending
        final SortableDataProvider dataProvider =
                (SortableDataProvider) (Object) getTable().getSortableDataProvider();
        // The cast through Object drops the provider's generic type so setSort can be called on
        // the raw SortableDataProvider; rows first show sorted by name, ascending.
        dataProvider.setSort("name", SortOrder.ASCENDING);
    }

    @Override
    protected DownloadButton newExportLink(String id) {
        return new DownloadButton(id, "Export") {
            @Override
            protected String getFileName() {
                return "licenses.xml";
            }

            @Override
            protected StringResourceStream getResourceStream() {
                // The service is looked up from the application context here, and licenses are
                // re-read rather than taken from models, so the export reflects stored data at
                // download time.
                LicensesService licensesService = ContextHelper.get().beanForType(LicensesService.class);
                LicensesInfo artifactLicensesInfo = licensesService.getArtifactLicensesInfo();
                // Invalid entries are removed from the fetched LicensesInfo before it is written,
                // matching the filtering the table applies.
                Iterables.removeIf(artifactLicensesInfo.getLicenses(), LicenseInfo.NOT_VALID_LICENSE_PREDICATE);
                LicencesReaderWriter writer = new LicencesReaderWriter();
                String xml = writer.write(artifactLicensesInfo);
                return new StringResourceStream(xml, "application/xml");
            }
        };
    }

    protected BaseModalPanel newCreateItemPanel() {
        // Passing this panel as parent lets the dialog add the new model to models and redraw the
        // table after saving.
        return new LicenseCreateUpdatePanel(CreateUpdateAction.CREATE, new ArtifactLicenseModel(), this);
    }

    @Override
    protected BaseModalPanel newUpdateItemPanel(ArtifactLicenseModel itemObject) {
        return new LicenseCreateUpdatePanel(CreateUpdateAction.UPDATE, itemObject, this);
    }

    /**
     * Persists one model and reports the result on this panel's feedback; exceptions are caught,
     * so callers continue either way and refresh feedback themselves.
     */
    public void saveLicenseInfo(ArtifactLicenseModel model) {
        try {
            LicenseInfo licenseInfo = model.buildLicenseInfo();
            licensesService.updateLicenseInfo(licenseInfo);
            info("License status updated successfully");
        } catch (Exception e) {
            error(e.getMessage());
        }
    }

    /**
     * The column to handle the long name link
     */
    static class LicenseLinkColumn extends AbstractColumn<ArtifactLicenseModel> {
        public LicenseLinkColumn() {
            super(Model.of("Long Name"));
        }

        @Override
        public void populateItem(final Item<ICellPopulator<ArtifactLicenseModel>> cellItem, String componentId,
                IModel<ArtifactLicenseModel> rowModel) {
            // The row's model is read from the cell's grandparent, the row item, rather than from
            // the rowModel argument.
            ArtifactLicenseModel model = (ArtifactLicenseModel) cellItem.getParent().getParent().getDefaultModelObject();

            // A blank or missing URL falls back to plain text, so a link is rendered only when it
            // has a target.
            if (StringUtils.isNotBlank(model.getUrl())) {
                ExternalLink link = new ExternalLink(componentId, model.getUrl(), model.getLongName()) {
                    @Override
                    protected void onComponentTag(ComponentTag tag) {
                        // Forcing the tag name to an anchor lets the link render whatever tag the
                        // cell markup uses.
                        tag.setName("a");
                        super.onComponentTag(tag);
                    }
                };

                // Opens the license URL in a new browser window.
                link.setPopupSettings(new PopupSettings("_blank"));

                //Give the link a background icon
                link.add(new CssClass("item-link"));
                cellItem.add(link);
            } else {
                Label label = new Label(componentId, model.getLongName());
                cellItem.add(label);
            }
        }
    }

    /**
     * Inner, non-static class because its click handler calls saveLicenseInfo and getTable on the
     * enclosing panel; the second constructor argument makes the column sortable by status.
     */
    private class StatusColumn extends AbstractColumn<ArtifactLicenseModel> {
        public StatusColumn() {
            super(Model.of("Status"), "status");
        }

        @Override
        public void populateItem(final Item<ICellPopulator<ArtifactLicenseModel>> cellItem, String componentId,
                IModel<ArtifactLicenseModel> rowModel) {

            // Declared final so the click handler below toggles and saves this same model
            // instance.
            final ArtifactLicenseModel model = (ArtifactLicenseModel) cellItem.getParent().getParent().getDefaultModelObject();
            Label link = new Label(componentId, model.getStatus());
            //Give the link a background icon
            link.add(new CssClass("item-link"));
            cellItem.add(link);

            //Add status change ajax behavior to cell item
            cellItem.add(new AjaxEventBehavior("onclick") {
                @Override
                protected void onEvent(AjaxRequestTarget target) {
                    //Change status in the model
                    model.changeStatus();
                    // Saving after the toggle persists the new state, and the log line reads the
                    // state after the change: an approved license clicked once is logged as
                    // disapproved.
                    saveLicenseInfo(model);
                    if (model.isApproved()) {
                        AccessLogger.approved("License " + model.getName() + " was approved");
                    } else {
                        AccessLogger.disapproved("License " + model.getName() + " was disapproved");
                    }
                    // Prepending makes this script run before the table markup is replaced.
                    target.prependJavaScript("LinksColumn.hideCurrent();");
                    target.add(getTable());

                    AjaxUtils.refreshFeedback(target);
                }
            });
        }
    }

    @Override
    protected int getItemsPerPage() {
        // A page size of Integer.MAX_VALUE keeps every license on one page, so the table never
        // pages.
        return Integer.MAX_VALUE;
    }

    @Override
    public String getTitle() {
        return "Licenses";
    }

    @Override
    protected List<ArtifactLicenseModel> getList() {
        // Returns the same list instance the create dialog appends to, so additions show on the
        // next table render.
        return models;
    }

    @Override
    protected void addColumns(List<? super IColumn<ArtifactLicenseModel>> columns) {
        // Only License Key (sorted by name) and Status are sortable; Notes has no sort property.
        columns.add(new PropertyColumn<ArtifactLicenseModel>(Model.of("License Key"), "name", "name"));
        columns.add(new LicenseLinkColumn());
        columns.add(new PropertyColumn<ArtifactLicenseModel>(Model.of("Notes"), "comments"));
        columns.add(new StatusColumn());
    }

    @Override
    protected String getDeleteConfirmationText(ArtifactLicenseModel itemObject) {
        return "Are you sure you want to delete license: " + itemObject.getName();
    }

    @Override
    protected void deleteItem(final ArtifactLicenseModel itemObject, AjaxRequestTarget target) {
        try {
            // The service delete runs first. If it throws, the entry stays in models, the table is
            // not redrawn and a fixed message replaces the exception text.
            licensesService.deleteLicenseInfo(itemObject.buildLicenseInfo());
            // Removal matches by name, so every entry with that key is dropped, not just the
            // clicked instance.
            Iterables.removeIf(models, new Predicate<ArtifactLicenseModel>() {
                @Override
                public boolean apply(@Nonnull ArtifactLicenseModel input) {
                    return input.getName().equals(itemObject.getName());
                }
            });
            String message = "License " + itemObject.getName() + " was removed successfully";
            info(message);
            AccessLogger.deleted(message);
            target.add(getTable());
        } catch (Exception e) {
            error("License " + itemObject.getName() + " was not removed successfully");
        }
        // Feedback is refreshed on both success and failure.
        AjaxUtils.refreshFeedback(target);
    }
}
