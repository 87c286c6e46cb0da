/*
 * Renders a titled panel that lists a build's components, one row per BlackDuckRequestInfo, in a
 * groupable table with a per-status summary line above it. A caller pushes data with refreshModel,
 * which rebuilds the row views, swaps them into the table's data provider and regenerates the
 * summary, and then calls refreshView to re-render both containers in an Ajax response. Each row
 * offers an update action for Missing or Stale requests and a link to the request for every status
 * except Missing. Status colouring lives in the static applyCssByStatus, which the application
 * info panel also calls.
 */
package org.talleto.addon.blackduck.wicket.build.licenses;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.behavior.AttributeAppender;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.ChoiceRenderer;
import org.apache.wicket.markup.html.link.AbstractLink;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.ResourceModel;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.blackduck.service.BlackDuckApplicationService;
import org.talleto.addon.blackduck.service.impl.BlackDuckConnectionProvider;
import org.talleto.addon.blackduck.service.impl.BlackDuckRequestInfo;
import org.talleto.addon.blackduck.service.impl.BlackDuckUpdateResult;
import org.talleto.addon.blackduck.wicket.build.BlackDuckBuildPanel;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.help.HelpBubble;
import org.talleto.common.wicket.component.links.TitledAjaxLink;
import org.talleto.common.wicket.component.panel.titled.TitledPanel;
import org.talleto.common.wicket.component.table.groupable.GroupableTable;
import org.talleto.common.wicket.component.table.groupable.column.GroupableColumn;
import org.talleto.common.wicket.component.table.groupable.provider.GroupableDataProvider;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.actionable.link.ActionLink;
import org.jalrenor.build.api.BlackDuckProperties;
import org.jalrenor.build.api.Build;
import org.jalrenor.build.api.Governance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the build, whose governance settings supply the application name and version for request
 * links, and the parent build panel, which is refreshed after a successful update.
 */
public class BlackDuckApplicationLicensesPanel extends TitledPanel {
    private static final Logger log = LoggerFactory.getLogger(BlackDuckApplicationLicensesPanel.class);

    /**
     * Both services are injected by Wicket's Spring integration rather than passed to the
     * constructor.
     */
    @SpringBean
    private BlackDuckConnectionProvider blackDuckConnectionProvider;

    @SpringBean
    private BlackDuckApplicationService blackDuckApplicationService;

    /**
     * Integer.MAX_VALUE rows per page means all rows fit on one page, so the table never pages.
     */
    private static final int ROWS = Integer.MAX_VALUE;

    /**
     * Replaced wholesale by refreshModel; the data provider built in the constructor starts out
     * with this empty list.
     */
    private List<BlackDuckRequestView> requestViewModel = Lists.newArrayList();
    private final WebMarkupContainer licensesSummary;
    private final GroupableTable<BlackDuckRequestView> licensesTable;
    private final BlackDuckBuildPanel blackDuckBuildPanel;
    private final Build build;

    public BlackDuckApplicationLicensesPanel(String id, Build build, BlackDuckBuildPanel blackDuckBuildPanel) {
        super(id);
        this.build = build;
        this.blackDuckBuildPanel = blackDuckBuildPanel;
        // The markup id is output so refreshView can re-render this container through an Ajax
        // target; its children are rebuilt by refreshModel.
        licensesSummary = new WebMarkupContainer("licensesSummary");
        licensesSummary.setOutputMarkupId(true);
        add(licensesSummary);

        // getColumns and getDataProvider run during construction, so the table shows no rows until
        // refreshModel supplies data.
        licensesTable = new GroupableTable<BlackDuckRequestView>("licensesTable", getColumns(), getDataProvider(),
                ROWS);
        add(licensesTable);
        add(new HelpBubble("summary.help", new ResourceModel("summary.help")));
    }

    @Override
    public String getTitle() {
        return "Components";
    }

    /**
     * Must run before refreshView for new data to appear. removeAll drops the old summary, so the
     * new RepeatingView, which reuses the id licenseLabel, does not clash with it.
     */
    public void refreshModel(Collection<BlackDuckRequestInfo> requestInfos) {
        this.requestViewModel = buildViewModel(requestInfos);
        licensesTable.getGroupableDataProvider().setData(requestViewModel);
        licensesSummary.removeAll();
        licensesSummary.add(buildSummary(requestViewModel));
    }

    /**
     * Only adds the two containers to the Ajax target and rebuilds no data, so refreshModel has to
     * be called first.
     */
    public void refreshView(AjaxRequestTarget target) {
        target.add(licensesTable);
        target.add(licensesSummary);
    }

    @SuppressWarnings({"unchecked"})
    private List<IColumn<BlackDuckRequestView>> getColumns() {
        List<IColumn<BlackDuckRequestView>> columns = Lists.newArrayList();
        columns.add(buildActionColumn());
        // Artifact ID is a plain property column and cannot be grouped; License and Scopes, and
        // Status through buildStatusColumn, use GroupableColumn.
        columns.add(new PropertyColumn(Model.of("Artifact ID"), "id", "id"));
        columns.add(new GroupableColumn(Model.of("License"), "licenseName", "licenseName"));
        columns.add(buildStatusColumn());
        columns.add(new GroupableColumn(Model.of("Scopes"), "scopes", "scopes"));
        columns.add(buildRepoPathColumn());
        return columns;
    }

    private GroupableDataProvider<BlackDuckRequestView> getDataProvider() {
        GroupableDataProvider<BlackDuckRequestView> dataProvider = new GroupableDataProvider<BlackDuckRequestView>(
                requestViewModel);
        // By default rows are sorted by the selected property in descending order and grouped by
        // status in ascending order.
        dataProvider.setSort("selected", SortOrder.DESCENDING);
        dataProvider.setGroupParam(new SortParam("status", true));
        dataProvider
                .setGroupRenderer("scopes", new ChoiceRenderer<BlackDuckRequestView>("scopes", "scopes"));
        dataProvider
                .setGroupRenderer("license.name",
                        new ChoiceRenderer<BlackDuckRequestView>("license.name", "license.name"));
        dataProvider
                .setGroupRenderer("status", new ChoiceRenderer<BlackDuckRequestView>("status", "status"));
        return dataProvider;

    }

    /**
     * A null collection yields an empty list. Each view copies license, coordinates, repo path,
     * status text and scopes, and also keeps the request itself, which the action links read
     * later.
     */
    private List<BlackDuckRequestView> buildViewModel(Collection<BlackDuckRequestInfo> currentRequests) {
        List<BlackDuckRequestView> viewModel = new ArrayList<BlackDuckRequestView>();
        if (currentRequests != null) {
            for (BlackDuckRequestInfo request : currentRequests) {
                // The status is stored as its toString text; getLinks and applyCssByStatus turn it
                // back into an enum with Status.fromString.
                BlackDuckRequestView requestView = new BlackDuckRequestView(request.getLicense(),
                        request.getCoordinates(), request.getRepoPath(), request.getStatus().toString(),
                        request.getScopes());
                requestView.setRequestInfo(request);
                viewModel.add(requestView);
            }
            return viewModel;
        } else {
            return viewModel;
        }
    }

    /**
     * Builds a flat row of labels. For three rows, two Approved then one Pending, it yields
     * Summary: , Total: 3, the separator, Approved: , 2, the separator, Pending: , 1.
     */
    private RepeatingView buildSummary(List<BlackDuckRequestView> requestViewModel) {
        RepeatingView licenseLabel = new RepeatingView("licenseLabel");
        Label summary = new Label(licenseLabel.newChildId(), "Summary: ");
        summary.add(new AttributeAppender("style", "font-weight:bold;"));
        licenseLabel.add(summary);
        // The separator after Total is added only when there are rows, and then at least one
        // status entry always follows it.
        if (!requestViewModel.isEmpty()) {
            Label label = new Label(licenseLabel.newChildId(), "Total: " + requestViewModel.size());
            licenseLabel.add(label);
            licenseLabel.add(new Label(licenseLabel.newChildId(), ", "));

        } else {
            Label label = new Label(licenseLabel.newChildId(), "No components found.");
            licenseLabel.add(label);
        }
        // Multimaps.index groups the rows by the $status function; the keys keep the order in
        // which each status first appears in the list.
        ImmutableListMultimap<String, BlackDuckRequestView> statusMap = Multimaps
                .index(requestViewModel, BlackDuckRequestView.$status);
        for (Iterator<String> iterator = statusMap.keySet().iterator(); iterator.hasNext(); ) {
            String status = iterator.next();
            Label key = new Label(licenseLabel.newChildId(), status + ": ");
            licenseLabel.add(key);
            Label label = new Label(licenseLabel.newChildId(), statusMap.get(status).size() + "");
            applyCssByStatus(status, label);
            // AttributeModifier replaces any style on the count label, so counts render at normal
            // weight while the Summary label is bold.
            label.add(new AttributeModifier("style", "font-weight:normal"));
            licenseLabel.add(label);
            // A separator goes between status entries but not after the last one.
            if (iterator.hasNext()) {
                licenseLabel.add(new Label(licenseLabel.newChildId(), ", "));
            }
        }

        // Summary gets the approved class only when the single status key equals Approved's name,
        // meaning every row is Approved; an empty list (zero keys) or any mix of statuses gets
        // warn.
        if (statusMap.keySet().size() == 1 && statusMap.keySet().iterator().next().equals(
                BlackDuckRequestInfo.Status.Approved.name())) {
            summary.add(new CssClass("approved"));
        } else {
            summary.add(new CssClass("warn"));
        }

        return licenseLabel;
    }

    /**
     * Starts from the links ActionsColumn supplies for the row, then adds Update Request for
     * Missing or Stale rows and Show Request for every status except Missing, so a Stale row gets
     * both.
     */
    private ActionsColumn<BlackDuckRequestView> buildActionColumn() {
        return new ActionsColumn<BlackDuckRequestView>("") {
            @Override
            protected Collection<? extends AbstractLink> getLinks(BlackDuckRequestView item, String lid) {
                Collection<AbstractLink> links = Lists.newArrayList(super.getLinks(item, lid));
                BlackDuckRequestInfo.Status status = BlackDuckRequestInfo.Status.fromString(item.getStatus());
                if (BlackDuckRequestInfo.Status.Missing == status || BlackDuckRequestInfo.Status.Stale == status) {
                    TitledAjaxLink link = buildUpdateRequestLink(item, lid, "Update Request");
                    link.add(new CssClass("ShowInBlackDuckServer"));
                    links.add(link);
                }

                if (BlackDuckRequestInfo.Status.Missing != status) {
                    links.add(buildShowInCodeCenterLink(item, lid));
                }

                return links;
            }
        };
    }

    /**
     * Rows with a null repo path show a fixed explanatory text instead of the default property
     * cell.
     */
    private PropertyColumn<BlackDuckRequestView> buildRepoPathColumn() {
        return new PropertyColumn<BlackDuckRequestView>(Model.of("Repo Path"), "repoPath", "repoPath") {
            @Override
            public void populateItem(Item<ICellPopulator<BlackDuckRequestView>> item, String componentId,
                                     IModel<BlackDuckRequestView> rowModel) {
                if (rowModel.getObject().getRepoPath() == null) {
                    item.add(new Label(componentId, "No path found (externally resolved or deleted/overwritten)"));
                } else {
                    super.populateItem(item, componentId, rowModel);
                }
            }
        };
    }

    /**
     * Colours each status cell by its row's status before rendering the default cell content.
     */
    private GroupableColumn<BlackDuckRequestView> buildStatusColumn() {
        return new GroupableColumn<BlackDuckRequestView>(Model.of("Status"), "status", "status") {
            @Override
            public void populateItem(Item<ICellPopulator<BlackDuckRequestView>> item, String componentId,
                                     IModel<BlackDuckRequestView> rowModel) {
                // the row item two levels up holds the request view of this cell
                MarkupContainer oddEvenItem = item.getParent().getParent();

                // The row object is read from the row item rather than from rowModel, and the CSS
                // class goes on the cell item before super adds the label.
                BlackDuckRequestView requestView = (BlackDuckRequestView) oddEvenItem.getDefaultModelObject();
                applyCssByStatus(requestView.getStatus(), item);

                super.populateItem(item, componentId, rowModel);
            }
        };
    }

    /**
     * Sends only this row's request to updateRequests and reads only the first result. create and
     * deleteOrUpdate count as success and refresh the parent build panel and its Ajax target;
     * error and skip only post feedback.
     */
    private TitledAjaxLink buildUpdateRequestLink(final BlackDuckRequestView item, String linkId, String title) {
        return new ActionLink(linkId, new ItemAction(title) {
            public void onAction(ItemEvent e) {
                try {
                    List<BlackDuckUpdateResult> updateResults = blackDuckApplicationService
                            .updateRequests(build, Lists.newArrayList(item.getRequestInfo()));
                    BlackDuckUpdateResult updateResult = updateResults.get(0);
                    switch (updateResult.updateStatus) {
                        case create:
                        case deleteOrUpdate:
                            info("Update request was successful");
                            blackDuckBuildPanel.refresh();
                            blackDuckBuildPanel.refreshTarget(e.getTarget());
                            break;
                        case error:
                            error("Could not update request");
                            break;
                        case skip:
                            warn("Update request skipped");
                            break;
                    }
                } catch (Exception ex) {
                    log.warn("Could not update request for {}: {}", item.getRequestInfo().getCoordinates(),
                            ex.getMessage());
                    error("Could not update request. check log file for more info");
                }
                // Runs after success, failure and exception alike, so whichever message was posted
                // above reaches the page.
                AjaxUtils.refreshFeedback(e.getTarget());
            }

            // No URL is given; this action works through onAction instead.
            public String getActionLinkURL(ActionableItem actionableItem) {
                return null;
            }

            public String getCssClass() {
                return "ShowInBlackDuckServer";
            }
        }, item);

    }

    /**
     * onAction is empty; the link's target comes from getActionLinkURL, built from the governance
     * application name and version plus the row's component name and version.
     */
    private ActionLink buildShowInCodeCenterLink(final BlackDuckRequestView item, String linkId) {
        return new ActionLink(linkId, new ItemAction("Show Request") {
            public void onAction(ItemEvent e) {
            }

            public String getActionLinkURL(ActionableItem actionableItem) {
                Governance governance = build.getGovernance();
                if (governance != null) {
                    BlackDuckProperties blackDuckProperties = governance.getBlackDuckProperties();
                    if (blackDuckProperties != null) {
                        return blackDuckConnectionProvider
                                .buildRequestLink(blackDuckProperties.getAppName(),
                                        blackDuckProperties.getAppVersion(),
                                        item.getRequestInfo().getComponentName(),
                                        item.getRequestInfo().getComponentVersion());
                    }
                }
                // Empty string when the build has no governance or no Black Duck properties.
                return "";
            }

            public String getCssClass() {
                return "ShowInBlackDuckServer";
            }
        }, item);
    }

    /**
     * Missing and Rejected get black-listed-label, Pending gets orange-listed-label and Approved
     * gets green-listed-label; any other status, such as Stale, adds no class.
     */
    public static void applyCssByStatus(String status, Component component) {
        switch (BlackDuckRequestInfo.Status.fromString(status)) {
            case Missing:
            case Rejected:
                component.add(new CssClass("black-listed-label"));
                break;
            case Pending:
                component.add(new CssClass("orange-listed-label"));
                break;
            case Approved:
                component.add(new CssClass("green-listed-label"));
                break;
        }
    }
}
