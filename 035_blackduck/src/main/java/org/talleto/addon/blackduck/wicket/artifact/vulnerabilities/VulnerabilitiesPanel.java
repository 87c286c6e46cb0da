/*
 * Renders a sortable, paged table of one external component's vulnerabilities inside a secure
 * form. The constructor first adds a placeholder under the table's id, then tries to build the
 * real table from getColumns and an in-memory provider over the component's vulnerability list and
 * swaps it in. If building the table throws, a plain-text error message takes the placeholder's
 * slot instead and the exception is logged. The columns link each name to an external detail page,
 * shorten descriptions, and show severity and status as plain property values.
 */
package org.talleto.addon.blackduck.wicket.artifact.vulnerabilities;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.blackduck.generic.model.ExternalComponentInfo;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.addon.blackduck.wicket.artifact.info.BlackDuckInfoPanel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.PlaceHolder;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.label.highlighter.Syntax;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.common.wicket.util.WicketUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VulnerabilitiesPanel extends Panel {

    private static final Logger log = LoggerFactory.getLogger(VulnerabilitiesPanel.class);
    @SpringBean
    private BlackDuckService blackDuckService;
    @SpringBean
    private CentralConfigService centralConfigService;

    public VulnerabilitiesPanel(String id, ExternalComponentInfo externalComponentInfo) {

        super(id);

        // Emits a markup id so the panel can be targeted by Ajax re-rendering.
        setOutputMarkupId(true);

        Form<Void> vulnerabilitiesForm = new SecureForm<>("VulnerabilitiesForm");
        add(vulnerabilitiesForm);
        // replace() needs an existing child with the same id, so this placeholder lets both the
        // success and the error branch swap their component in.
        vulnerabilitiesForm.add(new PlaceHolder("VulnerabilitiesTable"));

        SortableTable<ExternalComponentVulnerability> vulnerabilitiesTable;
        try {
            // Shows 25 rows per page.
            vulnerabilitiesTable = new SortableTable<>("VulnerabilitiesTable",
                    getColumns(), new VulnerabilitiesDataProvider(externalComponentInfo), 25);
            vulnerabilitiesTable.setOutputMarkupId(true);
            vulnerabilitiesForm.replace(vulnerabilitiesTable);
        } catch (Exception e) {
            // On failure the user sees a generic message in the table's slot rather than a broken
            // page.
            vulnerabilitiesForm.replace(WicketUtils.getSyntaxHighlighter("VulnerabilitiesTable",
                    "Error while retrieving vulnerabilities. Please review the log for further details.",
                    Syntax.plain));
            // The short message is logged at error level; the full stack trace only appears with
            // debug logging enabled.
            log.error("Error while retrieving vulnerabilities: {}", e.getMessage());
            log.debug("Error while retrieving vulnerabilities.", e);
        }
    }

    private List<IColumn<ExternalComponentVulnerability>> getColumns() {
        List<IColumn<ExternalComponentVulnerability>> columns = Lists.newArrayList();

        columns.add(new PropertyColumn<ExternalComponentVulnerability>(Model.of("Name"), "name") {
            @Override
            public void populateItem(Item<ICellPopulator<ExternalComponentVulnerability>> cellItem,
                    String componentId, final IModel<ExternalComponentVulnerability> rowModel) {
                // The vulnerability name is appended as the query value, so the link target
                // depends only on the row's name.
                final String href = "http://web.nvd.nist.gov/view/vuln/detail?vulnId=" +
                        rowModel.getObject().getName();
                ExternalLink externalLink = new ExternalLink(componentId, href, rowModel.getObject().getName()) {
                    @Override
                    protected void onComponentTag(ComponentTag tag) {
                        super.onComponentTag(tag);
                        // Adds an onclick that opens the same target in a new window, on top of
                        // the link's normal href.
                        tag.put("onclick", "window.open('" + href + "', '_blank')");
                    }
                };
                externalLink.add(new CssClass("item-link"));
                cellItem.add(externalLink);
            }
        });

        columns.add(new PropertyColumn<>(Model.of("Severity"), "severity"));

        columns.add(new PropertyColumn<ExternalComponentVulnerability>(Model.of("Description"), "description") {
            @Override
            public void populateItem(Item<ICellPopulator<ExternalComponentVulnerability>> cellItem,
                    String componentId, IModel<ExternalComponentVulnerability> rowModel) {
                // Long descriptions are cut with a limit of 200 so rows stay compact; the full
                // text is not shown in this cell.
                String descr = BlackDuckInfoPanel.truncate(rowModel.getObject().getDescription(), 200);
                cellItem.add(new Label(componentId, descr));
            }
        });

        columns.add(new PropertyColumn<>(Model.of("Status"), "status"));

        return columns;
    }

    /**
     * Holds the component's own vulnerability list rather than a copy, so sorting here reorders
     * that list.
     */
    private class VulnerabilitiesDataProvider
            extends SortableDataProvider<ExternalComponentVulnerability> {

        private final List<ExternalComponentVulnerability> list;

        private VulnerabilitiesDataProvider(ExternalComponentInfo externalComponentInfo) {
            list = externalComponentInfo.getVulnerabilities();
        }

        @Override
        public Iterator<? extends ExternalComponentVulnerability> iterator(int first, int count) {
            // Re-sorts on every page request so a changed sort column or direction applies before
            // slicing.
            ListPropertySorter.sort(list, getSort());
            // Returns the requested window, e.g. first=25 and count=25 yields elements 25 to 49 of
            // the sorted list.
            return list.subList(first, first + count).iterator();
        }

        @Override
        public int size() {
            return list.size();
        }

        @Override
        public IModel<ExternalComponentVulnerability> model(ExternalComponentVulnerability object) {
            // Wraps the row object directly in a plain model, so it is kept with the page state
            // rather than reloaded.
            return Model.of(object);
        }
    }
}
