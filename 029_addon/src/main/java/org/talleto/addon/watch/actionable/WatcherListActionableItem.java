/*
 * Holds one row of a watchers list: the user name, the watching-since time in epoch milliseconds,
 * the watched path and the row's actions, which are added at construction. It shows the watcher
 * name as its display name, offers no details panel and does no permission filtering, so every
 * action passed in stays.
 */
package org.talleto.addon.watch.actionable;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.api.security.AuthorizationService;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.RepoAwareActionableItemBase;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.util.ItemCssClass;

/**
 * Custom actionable item for watchers' list
 *
 */
public class WatcherListActionableItem extends RepoAwareActionableItemBase {

    private String watcherName;
    private long watchingSinceTime;

    public WatcherListActionableItem(String username, long watchingSinceTime, RepoPath repoPath, List<ItemAction> actions){
        super(repoPath);
        this.watcherName = username;
        this.watchingSinceTime = watchingSinceTime;
        getActions().addAll(actions);
    }

    @Override
    public Panel newItemDetailsPanel(String panelId) {
        return null;
    }

    @Override
    public String getDisplayName() {
        return watcherName;
    }

    @Override
    public String getCssClass() {
        return ItemCssClass.doc.getCssClass();
    }

    @Override
    public void filterActions(AuthorizationService authService) {
        //no actions to filter
    }

    public String getWatcherName(){
        return watcherName;
    }

    public long getWatchingSinceTime(){
        return watchingSinceTime;
    }

    public Date getWatchingSinceDate(){
        // Reads the stored value as milliseconds since the epoch.
        return new Date(watchingSinceTime);
    }

    public String getDesplayableRepoPath() {
        String id = getRepoPath().getId();
        // Drops one trailing colon only, so an id "repo:" becomes "repo" while "repo:a/b" is
        // returned unchanged.
        String desplayablePath = StringUtils.removeEnd(id, ":");
        return desplayablePath;
    }
}
