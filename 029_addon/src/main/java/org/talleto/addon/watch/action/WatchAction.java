package org.talleto.addon.watch.action;

import org.apache.wicket.MarkupContainer;
import org.talleto.addon.watch.api.WatchService;
import org.talleto.api.context.ContextHelper;
import org.talleto.fs.ItemInfo;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.talleto.util.Pair;
import org.talleto.webapp.actionable.RepoAwareActionableItem;
import org.talleto.webapp.actionable.action.RepoAwareItemAction;
import org.talleto.webapp.actionable.event.RepoAwareItemEvent;
import org.talleto.webapp.actionable.model.FolderActionableItem;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;
import org.talleto.webapp.wicket.page.browse.treebrowser.TreeBrowsePanel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Item action to watch or unwatch a given item.
 *
 */
public class WatchAction extends RepoAwareItemAction {

    private static final Logger log = LoggerFactory.getLogger(WatchAction.class);

    public static final String WATCH_ACTION = "Watch";
    public static final String UNWATCH_ACTION = "Unwatch";

    private String currentUsername;
    private RepoPath itemRepoPath;
    private Pair<RepoPath, WatchersInfo> watchers;

    /**
     * If current user is watching on this item and the WatchesInfo's repoPath == this.itemRepoPath - than this action is
     * an Unwatch. Otherwise it is a Watch.
     *
     * @param actionName of this action (name property)
     */
    public WatchAction(String actionName, String currentUsername, RepoPath itemRepoPath) {
        super(actionName);
        this.currentUsername = currentUsername;
        this.itemRepoPath = itemRepoPath;
    }

    @Override
    public void detach() {
        super.detach();
        // Drops the cached watch definition so the next request looks it up again.
        watchers = null;
    }

    // the watchers' info is cached until the action is detached
    @Override
    public boolean isEnabled() {
        if (!super.isEnabled()) {
            return false;
        }
        try {
            // Reuses the cached definition if there is one. An empty pair, null info or empty info
            // all fall through to the Watch case below.
            watchers = getWatchers();
        } catch (Exception e) {
            // The message is logged at error level and the stack trace only at debug. The button
            // is disabled rather than failing the page.
            log.error("Error while retrieving watchers, disabling watch button: {}", e.getMessage());
            log.debug("Error while retrieving watchers, disabling watch button.", e);
            return false;
        }

        if ((watchers == null) || (watchers.getSecond() == null) || watchers.getSecond().isEmpty()) {
            //No watch definition for user -> this action is Watch
            setName(WATCH_ACTION);
            return true;
        }
        //Current user is watching on this item
        if (itemRepoPath.equals(watchers.getFirst())) {
            //The watched path is the same as item's - this action is Unwatch
            setName(UNWATCH_ACTION);
            return true;
        } else {
            //The watch is configured on another path - the action is disabled
            return false;
        }
    }

    @Override
    public void onAction(RepoAwareItemEvent e) {
        WatchService watchService = getWatchService();
        RepoAwareActionableItem source = (RepoAwareActionableItem) e.getSource();
        ItemInfo itemInfo = source.getItemInfo();

        RepoPath pathToWatch;
        // Folders are watched by their canonical path only when the source is a
        // FolderActionableItem. Any other item uses its own repo path.
        if (itemInfo.isFolder() && (source instanceof FolderActionableItem)) {
            // folders are watched by their canonical path
            pathToWatch = ((FolderActionableItem) source).getCanonicalPath();
        } else {
            pathToWatch = itemInfo.getRepoPath();
        }

        // Only the two known names change anything. Any other name skips the service but still
        // refreshes the display panel.
        if (getName().equals(WATCH_ACTION)) {
            watchService.addWatcher(pathToWatch, currentUsername);
        } else if (getName().equals(UNWATCH_ACTION)) {
            watchService.removeWatcher(pathToWatch, currentUsername);
        }
        // Assumes the node panel sits inside a TreeBrowsePanel whose tree child is "tree".
        // Repainting the display panel shows the new watch state.
        MarkupContainer browsePanel = ((MarkupContainer) e.getTargetComponents().getNodePanelContainer()
                .findParent(TreeBrowsePanel.class));
        ActionableItemsTree tree = (ActionableItemsTree) browsePanel.get("tree");
        e.getTarget().add(tree.refreshDisplayPanel());
    }

    private Pair<RepoPath, WatchersInfo> getWatchers() {
        if (watchers == null) {
            // Looked up once per attach. Returns the nearest watched path, paired with its
            // watchers info for this user.
            watchers = getWatchService().getNearestWatchDefinition(itemRepoPath, currentUsername);
        }
        return watchers;
    }

    private WatchService getWatchService() {
        return ContextHelper.get().beanForType(WatchService.class);
    }

    @Override
    public String getCssClass() {
        // The CSS class follows the current name, so the icon matches Watch or Unwatch.
        return getName();
    }
}
