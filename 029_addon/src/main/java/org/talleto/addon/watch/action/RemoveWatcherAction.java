/*
 * Removes one user's watch from a fixed repository path when triggered from a watcher row, then
 * reports the removal and refreshes the watchers table. The path and the table come from the
 * constructor, and the watcher name comes from the row item the event fires on. Because of this,
 * one instance is bound to one watched path.
 */
package org.talleto.addon.watch.action;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.addon.watch.actionable.WatcherListActionableItem;
import org.talleto.addon.watch.api.WatchService;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.util.AjaxUtils;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.action.DeleteAction;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;

/**
 * Item action to remove a watcher from a watched path
 *
 */
public class RemoveWatcherAction extends ItemAction {

    private static final String ACTION_NAME = "Remove Watcher";

    private RepoPath repoPath;
    private SortableTable watchersTable;

    /**
     * @param repoPath      the watched path to remove the watcher from
     * @param watchersTable the table to refresh after removal
     */
    public RemoveWatcherAction(RepoPath repoPath, SortableTable watchersTable) {
        super(ACTION_NAME);
        this.repoPath = repoPath;
        this.watchersTable = watchersTable;
    }

    @Override
    public void onAction(ItemEvent e) {
        AjaxRequestTarget target = e.getTarget();
        // The event source must be a WatcherListActionableItem; any other source fails this cast
        // before anything is removed.
        WatcherListActionableItem item = (WatcherListActionableItem) e.getSource();
        String watcherName = item.getWatcherName();
        WatchService watchService = ContextHelper.get().beanForType(WatchService.class);
        watchService.removeWatcher(repoPath, watcherName);
        watchersTable.info("Watcher '" + watcherName + "' was removed.");
        // Without an Ajax target the removal and the info message still happen, but the table and
        // feedback are not re-rendered here.
        if (target != null) {
            target.add(watchersTable);
            AjaxUtils.refreshFeedback(target);
        }
    }

    @Override
    public String getCssClass() {
        // Returns the delete action's simple class name as the CSS class, so this action is styled
        // like a delete.
        return DeleteAction.class.getSimpleName();
    }

    @Override
    public String getConfirmationMessage(ActionableItem actionableItem) {
        return "Are you sure you wish to remove '" + actionableItem.getDisplayName() + "' from the watchers list?";
    }
}
