/*
 * Panel that lists the vulnerabilities found in a collection of Black Duck request infos as a
 * groupable table, with a summary line counting them by severity. The constructor starts with an
 * empty list, an empty summary container and the table. refreshModel flattens the request infos
 * into one row per vulnerability, hands the rows to the table's data provider and rebuilds the
 * summary. refreshView then adds both components to an Ajax target, so refreshModel must run first
 * for new data to show. Severity is sorted by the declaration order of
 * BlackDuckVulnerabilityView.Severity rather than alphabetically.
 */
package org.talleto.addon.blackduck.wicket.build.vulnerabilities;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.blackduck.generic.model.ExternalComponentVulnerability;
import org.talleto.addon.blackduck.service.BlackDuckService;
import org.talleto.addon.blackduck.service.impl.BlackDuckConnectionProvider;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfo;
import org.talleto.addon.blackduck.wicket.artifact.info.BlackDuckInfoPanel;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.component.table.groupable.GroupableTable;
import org.talleto.common.wicket.component.table.groupable.column.GroupableColumn;
import org.talleto.common.wicket.component.table.groupable.provider.GroupableDataProvider;
import org.talleto.common.wicket.util.DefaultListSorterOrderingStrategy;
import org.talleto.common.wicket.util.ListPropertySorter;

public class BlackDuckBuildVulnerabilitiesPanel extends TitledPanel {

    @SpringBean
    private BlackDuckService blackDuckService;

    @SpringBean
    private BlackDuckConnectionProvider blackDuckConnectionProvider;

    /**
     * Used as the table's page size, so every row fits on a single page.
     */
    private static final int ROWS = Integer.MAX_VALUE;     //show all rows

    /**
     * Replaced on each refresh; the provider receives the new list through setData, not through
     * this field.
     */
    private List<BlackDuckVulnerabilityView> viewModel;
    private final WebMarkupContainer summary;
    private final GroupableTable<BlackDuckVulnerabilityView> table;

    public BlackDuckBuildVulnerabilitiesPanel(String id) {
        super(id);
        // Markup ids are required for Ajax re-rendering; the summary needs its own because
        // refreshView adds it to the target directly.
        setOutputMarkupId(true);
        viewModel = Lists.newArrayList();

        summary = new WebMarkupContainer("summaryContainer");
        summary.setOutputMarkupId(true);
        add(summary);

        // The table is built with artifact-id grouping enabled and the shared data provider setup.
        table = new GroupableTable<BlackDuckVulnerabilityView>("licensesTable", getColumns(true),
                getDataProvider(viewModel), ROWS);
        add(table);
        add(new HelpBubble("summary.help", new ResourceModel("summary.help")));
    }

    public String getTitle() {
        return "Vulnerabilities";
    }

    /**
     * A null collection is ignored, keeping the previous rows and summary; an empty one clears the
     * table and shows the no-vulnerabilities message.
     */
    public void refreshModel(Collection<BlackDuckRequestInfo> requestInfos) {
        if (requestInfos != null) {
            viewModel = buildViewModel(requestInfos);
            table.getGroupableDataProvider().setData(viewModel);
            // The old summary view is removed first because each rebuild uses the same child id
            // "summaryView", and Wicket rejects two children with one id.
            summary.removeAll();
            summary.add(buildSummary(viewModel));
        }
    }

    /**
     * Only schedules re-rendering; it does not reload data.
     */
    public void refreshView(AjaxRequestTarget target) {
        target.add(table);
        target.add(summary);
    }

    /**
     * groupByArtifactId picks a groupable artifact-id column or a plain one. The severity column
     * is always groupable. Column order is artifact id, vulnerability name, severity, description.
     */
    public static List<IColumn<BlackDuckVulnerabilityView>> getColumns(boolean groupByArtifactId) {

        List<IColumn<BlackDuckVulnerabilityView>> columns = Lists.newArrayList();
        if (groupByArtifactId) {
            columns.add(new GroupableColumn<BlackDuckVulnerabilityView>(Model.of("Artifact ID"), "id", "id"));
        } else {
            columns.add(new PropertyColumn<BlackDuckVulnerabilityView>(Model.of("Artifact ID"), "id", "id"));
        }
        columns.add(buildNameColumn());
        columns.add(new GroupableColumn<BlackDuckVulnerabilityView>(Model.of("Severity"),
                "vulnerability.severity", "vulnerability.severity"));
        columns.add(buildDescriptorColumn());
        return columns;
    }


    public static GroupableDataProvider<BlackDuckVulnerabilityView>
    getDataProvider(List<BlackDuckVulnerabilityView> viewModel) {
        GroupableDataProvider<BlackDuckVulnerabilityView> dataProvider = buildGroupableDataProvider(viewModel);
        // Default view: sorted by vulnerability name descending and grouped by severity in
        // descending order, with both orderings applied through SeverityOrderingStrategy.
        dataProvider.setSort("vulnerability.name", SortOrder.DESCENDING);
        dataProvider.setGroupParam(new SortParam("vulnerability.severity", false));
        // Group headers show the property value itself, since it serves as both display text and
        // id.
        dataProvider.setGroupRenderer("vulnerability.severity",
                new ChoiceRenderer<String>("vulnerability.severity", "vulnerability.severity"));
        dataProvider.setGroupRenderer("vulnerability.status",
                new ChoiceRenderer<String>("vulnerability.status", "vulnerability.status"));
        return dataProvider;
    }

    private static GroupableDataProvider<BlackDuckVulnerabilityView>
    buildGroupableDataProvider(List<BlackDuckVulnerabilityView> viewModel) {
        return new GroupableDataProvider<BlackDuckVulnerabilityView>(viewModel) {
            @Override
            protected void sortData(List<BlackDuckVulnerabilityView> data, SortParam groupParam, SortParam sort) {
                // The default ordering is replaced so that severity compares by enum position,
                // while other properties keep the default ordering.
                ListPropertySorter.sort(data, new SeverityOrderingStrategy(), groupParam, sort);
            }
        };
    }

    /**
     * Each row pairs one vulnerability with its request's coordinates. For example, requests
     * holding two vulnerabilities and null give two rows; a null list contributes none.
     */
    private List<BlackDuckVulnerabilityView>
    buildViewModel(Collection<BlackDuckRequestInfo> requests) {
        List<BlackDuckVulnerabilityView> vulnerabilities = Lists.newArrayList();
        for (BlackDuckRequestInfo request : requests) {
            List<ExternalComponentVulnerability> vulnerabilityList = request.getVulnerabilities();
            if (vulnerabilityList != null) {
                for (ExternalComponentVulnerability vulnerability : vulnerabilityList) {
                    vulnerabilities.add(new BlackDuckVulnerabilityView(vulnerability, request.getCoordinates()));
                }
            }
        }
        return vulnerabilities;
    }

    private RepeatingView
    buildSummary(List<BlackDuckVulnerabilityView> requestViewModel) {
        // Children render in insertion order: a bold "Summary: ", then the total or the empty
        // message, then "Severity: count, " for each severity present.
        RepeatingView summaryView = new RepeatingView("summaryView");
        Label summary = new Label(summaryView.newChildId(), "Summary: ");
        summary.add(new AttributeAppender("style", "font-weight:bold;"));
        summaryView.add(summary);
        // For three rows this adds "Total: 3" followed by a separator.
        if (!requestViewModel.isEmpty()) {
            Label label = new Label(summaryView.newChildId(), "Total: " + requestViewModel.size());
            summaryView.add(label);
            summaryView.add(new Label(summaryView.newChildId(), ", "));
        } else {
            Label label = new Label(summaryView.newChildId(), "No Vulnerabilities found.");
            summaryView.add(label);
        }
        Label comma = null;
        // Groups rows by their raw severity string; Guava's index throws if any row's severity is
        // null.
        ImmutableListMultimap<String, BlackDuckVulnerabilityView> severityMap =
                Multimaps.index(requestViewModel, severityFunction);
        // Walks the enum in declaration order, so a severity string that matches no constant name
        // exactly, including by case, counts toward the total but gets no entry.
        for (BlackDuckVulnerabilityView.Severity severity : BlackDuckVulnerabilityView.Severity.values()) {
            if (severityMap.containsKey(severity.name())) {
                Label key = new Label(summaryView.newChildId(), severity + ": ");
                summaryView.add(key);
                Label label = new Label(summaryView.newChildId(),
                        String.valueOf(severityMap.get(severity.name()).size()));
                summaryView.add(label);
                //set style
                switch (severity) {
                    case High:
                        label.add(new CssClass("black-listed-label"));
                        break;
                    case Medium:
                        label.add(new CssClass("orange-listed-label"));
                        break;
                    default:
                        break;
                }
                // comma always holds the latest separator, so after the loop it is the one
                // following the last severity entry.
                comma = new Label(summaryView.newChildId(), ", ");
                summaryView.add(comma);
            }
        }
        if (comma != null) {
            //hide the last comma
            comma.setVisible(false);
        }
        // The local "Summary: " label, which shadows the field, is styled: "approved" when no rows
        // exist, "warn" otherwise.
        if (severityMap.isEmpty()) {
            summary.add(new CssClass("approved"));
        } else {
            summary.add(new CssClass("warn"));
        }
        return summaryView;
    }

    private static PropertyColumn<BlackDuckVulnerabilityView> buildDescriptorColumn() {
        return new PropertyColumn<BlackDuckVulnerabilityView>(Model.of("Description"),
                "vulnerability.description") {
            @Override
            public void populateItem(Item<ICellPopulator<BlackDuckVulnerabilityView>> item,
                                     String componentId, IModel<BlackDuckVulnerabilityView> rowModel) {
                // The description is shortened through BlackDuckInfoPanel.truncate with a limit of
                // 200 characters before display.
                item.add(new Label(componentId, BlackDuckInfoPanel.truncate(rowModel.getObject()
                        .getVulnerability().getDescription(), 200)));
            }
        };
    }

    private static PropertyColumn<BlackDuckVulnerabilityView> buildNameColumn() {
        return new PropertyColumn<BlackDuckVulnerabilityView>(Model.of("Vulnerability"), "vulnerability.name") {
            @Override
            public void populateItem(Item<ICellPopulator<BlackDuckVulnerabilityView>> item,
                                     String componentId, IModel<BlackDuckVulnerabilityView> rowModel) {
                ExternalComponentVulnerability vulnerability = rowModel.getObject().getVulnerability();
                // The link target is derived from the vulnerability name alone.
                final String href = BlackDuckConnectionProvider.buildVulnerabilityLink(vulnerability.getName());
                ExternalLink link = new ExternalLink(componentId, href, vulnerability.getName()) {
                    @Override
                    protected void onComponentTag(ComponentTag tag) {
                        super.onComponentTag(tag);
                        // Adds an onclick handler that opens the same address in a new browser
                        // window, alongside the anchor's own href.
                        tag.put("onclick", "window.open('" + href + "', '_blank')");
                    }
                };
                link.add(new CssClass("item-link"));
                item.add(link);
            }
        };
    }

    /**
     * Replaces the ordering only for the severity property; any other property falls back to the
     * default strategy.
     */
    private static class SeverityOrderingStrategy extends DefaultListSorterOrderingStrategy {
        @Override
        public Ordering createOrdering(SortParam sortParam) {
            if ("vulnerability.severity".equals(sortParam.getProperty())) {
                return severityComparator;
            } else {
                return super.createOrdering(sortParam);
            }
        }

        private static Ordering severityComparator = new Ordering() {
            @Override
            public int compare(@Nullable Object left, @Nullable Object right) {
                // Compares enum ordinals, so ascending order lists constants in their declared
                // order. Ordering is a raw type here, and each argument is cast to a row.
                return getOrdinal(left).compareTo(getOrdinal(right));
            }

            private Integer getOrdinal(Object left) {
                // Enum.valueOf throws IllegalArgumentException for a severity string that matches
                // no constant and NullPointerException for a null one, so sorting fails on such
                // rows.
                return BlackDuckVulnerabilityView.Severity
                        .valueOf(severityFunction.apply(((BlackDuckVulnerabilityView) left))).ordinal();
            }
        };
    }

    /**
     * Shared by the summary index and the severity comparator, so both read severity the same way;
     * a null row causes a NullPointerException.
     */
    private static final Function<BlackDuckVulnerabilityView, String> severityFunction =
            new Function<BlackDuckVulnerabilityView, String>() {
                @Override
                public String apply(BlackDuckVulnerabilityView input) {
                    return input.getVulnerability().getSeverity();
                }
            };
}
