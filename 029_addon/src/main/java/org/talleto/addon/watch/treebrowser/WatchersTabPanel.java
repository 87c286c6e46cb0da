/*
 * Shows the watchers of a path in a paged, sortable table, with a Remove Watcher action on each
 * row. The constructor builds the form and the table. The nested data provider queries the watch
 * service each time the table asks for its size and flattens the returned map of watched path to
 * watchers into one row item per user. It then sorts and pages that list when iterated. The table
 * field is handed to each row's remove action so the action can refresh the table after a removal.
 */
package org.talleto.addon.watch.treebrowser;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.extensions.markup.html.repeater.data.sort.SortOrder;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.watch.action.RemoveWatcherAction;
import org.talleto.addon.watch.actionable.WatcherListActionableItem;
import org.talleto.addon.watch.api.WatchService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.common.wicket.component.PlaceHolder;
import org.talleto.common.wicket.component.form.SecureForm;
import org.talleto.common.wicket.component.label.highlighter.Syntax;
import org.talleto.common.wicket.component.label.highlighter.SyntaxHighlighter;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.ListPropertySorter;
import org.talleto.common.wicket.util.WicketUtils;
import org.talleto.fs.WatcherInfo;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.actionable.column.ActionsColumn;
import org.talleto.webapp.wicket.page.browse.treebrowser.BrowseRepoPage;
import org.ocpsoft.prettytime.PrettyTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatchersTabPanel extends Panel {
    private static final Logger log = LoggerFactory.getLogger(WatchersTabPanel.class);

    @SpringBean
    private AuthorizationService authorizationService;
    @SpringBean
    private WatchService watchService;

    private RepoPath repoPath;
    private SortableTable watchersTable;

    public WatchersTabPanel(String id, RepoPath repoPath) {
        super(id);
        // Lets this panel be re-rendered through Ajax by its markup id.
        setOutputMarkupId(true);
        this.repoPath = repoPath;
        Form watchersForm = new SecureForm("watchersForm");
        add(watchersForm);
        watchersForm.add(new SyntaxHighlighter("formContent").setSyntax(Syntax.plain));
        // The placeholder gives replace a component with the id "watchersTable" to swap; if
        // building the table fails, the placeholder stays and only the text area shows the error.
        watchersForm.add(new PlaceHolder("watchersTable"));
        try {
            watchersTable = createWatchersTable();
            watchersForm.replace(watchersTable);
        } catch (Exception e) {
            watchersForm.replace(
                    WicketUtils.getSyntaxHighlighter("formContent", "Error while retrieving " +
                            "watchers. Please " +
                            "review the log for further details.", Syntax.plain));
            log.error("Error while retrieving watchers: {}", e.getMessage());
            log.debug("Error while retrieving watchers.", e);
        }


    }

    private SortableTable createWatchersTable() {
        WatchersDataProvider provider = new WatchersDataProvider();
        // Shows 25 rows per page, so 30 watchers split into a page of 25 and a page of 5.
        SortableTable valuesTable = new SortableTable("watchersTable", getColumns(), provider, 25);
        // RemoveWatcherAction adds this table to the Ajax target, which needs the table's markup
        // id in the output.
        valuesTable.setOutputMarkupId(true);
        return valuesTable;
    }

    private List<IColumn<WatcherListActionableItem>> getColumns() {
        List<IColumn<WatcherListActionableItem>> columns = Lists.newArrayList();
        columns.add(new ActionsColumn(""));
        // Both the sort property and the property expression are watcherName, so the column reads
        // getWatcherName and sorts by it.
        columns.add(new PropertyColumn(Model.of("Watcher Name"), "watcherName", "watcherName"));
        //Column with relative watching-since time followed by the full date
        columns.add(new AbstractColumn<WatcherListActionableItem>(Model.of("Watching Since"), "watchingSinceTime") {
            @Override
            public void populateItem(final Item cellItem, String componentId, IModel rowModel) {
                // The row's item is read from the model of the cell's grandparent component rather
                // than from rowModel.
                WatcherListActionableItem item = (WatcherListActionableItem) cellItem.getParent().getParent()
                        .getDefaultModelObject();
                Date sinceDate = item.getWatchingSinceDate();
                PrettyTime prettyTime = new PrettyTime();
                // Builds PrettyTime's relative phrase, such as "3 days ago", followed by the full
                // Date.toString text in parentheses.
                String watchingSince = prettyTime.format(sinceDate) + " (" + sinceDate.toString() + ")";
                Label label = new Label(componentId, watchingSince);
                cellItem.add(label);
            }
        });
        //Column with link to watched repoPath
        columns.add(new AbstractColumn<WatcherListActionableItem>(Model.of("Watch Configured on"), "repoPath") {
            @Override
            public void populateItem(Item cellItem, String componentId, IModel rowModel) {
                WatcherListActionableItem item = (WatcherListActionableItem) cellItem.getParent().getParent()
                        .getDefaultModelObject();

                // Links to the path the watch is stored under, which is the map key the row was
                // built from.
                cellItem.add(getWatchedItemLink(componentId, item));
            }
        });
        return columns;
    }

    private Link getWatchedItemLink(String componentId, final WatcherListActionableItem item) {
        Link link = new Link<String>(componentId, Model.of(item.getDesplayableRepoPath())) {
            @Override
            public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
                // The link text is the repo path id with a trailing colon removed, replacing
                // whatever the markup holds.
                replaceComponentTagBody(markupStream, openTag, item.getDesplayableRepoPath());
            }

            @Override
            public void onClick() {
                // Navigation uses the full RepoPath, not the trimmed display text.
                RequestCycle.get().setResponsePage(new BrowseRepoPage(item.getRepoPath()));
            }
        };
        link.add(new CssClass("item-link"));
        return link;
    }

    /**
     * Keeps its rows in one list that size() rebuilds and iterator() sorts and slices. iterator
     * never reloads, so it works on whatever the last size() call loaded.
     */
    private class WatchersDataProvider extends SortableDataProvider<WatcherListActionableItem> {
        private List<WatcherListActionableItem> list;

        private WatchersDataProvider() {
            list = Lists.newArrayList();
            // The default order is watchingSinceTime ascending, so the longest-standing watcher
            // comes first.
            setSort("watchingSinceTime", SortOrder.ASCENDING);
        }

        @Override
        public Iterator<WatcherListActionableItem> iterator(int first, int count) {
            // Sorts the list in place by the table's current sort property and order before
            // slicing it.
            ListPropertySorter.sort(list, getSort());
            // first and count pick one page: with 25 rows per page and 30 rows in all, the second
            // page asks for first 25 and count 5, giving subList(25, 30).
            List<WatcherListActionableItem> listToReturn = list.subList(first, first + count);
            return listToReturn.iterator();
        }

        @Override
        public int size() {
            // Every size call queries the watch service again, so a removal shows up on the next
            // render.
            reloadData();
            return list.size();
        }

        @Override
        public IModel<WatcherListActionableItem> model(WatcherListActionableItem object) {
            return new Model(object);
        }

        private void reloadData() {
            list.clear();
            List<ItemAction> actions = Lists.newArrayList();
            // Keys are watched paths and values are their watchers' info; a path with two watchers
            // yields two rows that share that path.
            Map<RepoPath, WatchersInfo> allWatchers = watchService.getAllWatchers(repoPath);
            Set<Map.Entry<RepoPath, WatchersInfo>> allEntries = allWatchers.entrySet();
            for (Map.Entry<RepoPath, WatchersInfo> entry : allEntries) {
                RepoPath watchedPath = entry.getKey();
                WatchersInfo watchers = entry.getValue();
                for (WatcherInfo watcher : watchers.getWatchers()) {
                    // Clearing and refilling one scratch list gives each row exactly one new
                    // RemoveWatcherAction bound to its watched path. The item constructor adds the
                    // list's elements to its own actions.
                    actions.clear();
                    actions.add(new RemoveWatcherAction(watchedPath, watchersTable));
                    list.add(new WatcherListActionableItem(watcher.getUsername(), watcher.getWatchingSinceTime(),
                            watchedPath, actions));
                }
            }
        }
    }
}
