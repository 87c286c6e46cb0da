package org.talleto.addon.watch.treebrowser;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.MarkupStream;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.AbstractReadOnlyModel;
import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.addon.watch.api.WatchService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.common.wicket.behavior.CssClass;
import org.talleto.fs.WatchersInfo;
import org.talleto.repo.RepoPath;
import org.talleto.util.Pair;
import org.talleto.webapp.wicket.page.browse.treebrowser.BrowseRepoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays the nearest watched parent for this item if the user is watching one. The watched path is shown as a link
 * if the user has read permissions on it, otherwise as a plain label.
 *
 */
public class WatchConfiguredOnPanel extends Panel {
    private static final Logger log = LoggerFactory.getLogger(WatchConfiguredOnPanel.class);


    @SpringBean
    private AuthorizationService authorizationService;

    @SpringBean
    private WatchService watchService;

    private RepoPath itemRepoPath;
    private RepoPath watchedPath;


    public WatchConfiguredOnPanel(String id, RepoPath itemRepoPath) {
        super(id);
        this.itemRepoPath = itemRepoPath;
        try {
            // If this throws, visibility and watchedPath have already been set in
            // refreshPathVariables.
            refreshPathVariables();
        } catch (RuntimeException e) {
            log.error("Error while retrieving watchers, disabling watchers display panel: {}", e.getMessage());
            log.debug("Error while retrieving watchers, disabling watchers display panel.", e);
            //visibility is already set to false through refreshPathVariables.
            return;
        } finally {
            // Runs even when the lookup failed, so the label and link children always exist.
            // watchedPath then falls back to the item's own path and is never null.
            addComponents();
        }
    }

    @Override
    protected void onConfigure() {
        try {
            // Recomputed before every render, so the panel follows watches added or removed since
            // construction.
            refreshPathVariables();
        } catch (RuntimeException e) {
            // Shown to the user as feedback, while the constructor only logs.
            warn("Error while retrieving watchers. Please review the log for further details.");
            //visibility is already set to false through refreshPathVariables.
            return;
        } finally {
            //No need to override isVisible method with refreshed results
            super.onConfigure();
        }
    }

    /**
     * watchedPath and visibility must be robust to possible errors
     */
    private void refreshPathVariables() {
        //a failing API call leaves the panel invisible
        String currentUsername = authorizationService.currentUsername();
        // Stays null if the lookup throws, which makes the finally block hide the panel.
        Pair<RepoPath, WatchersInfo> nearestWatchDef = null;
        try {
            // Any exception still propagates to the caller once the finally block has run.
            nearestWatchDef = watchService.getNearestWatchDefinition(itemRepoPath, currentUsername);
        } finally {
            boolean isUserWatching = false;
            // Visible whenever a definition with non-null watchers info exists. Unlike
            // WatchAction, an empty info still counts as watching.
            if ((nearestWatchDef != null) && (nearestWatchDef.getSecond() != null)) {
                watchedPath = nearestWatchDef.getFirst();
                isUserWatching = true;
            } else {
                //nearest watched definition not relevant here
                watchedPath = itemRepoPath;
            }
            setVisible(isUserWatching);
        }
    }

    private void addComponents() {
        add(new Label("label", "Watch Configured on: "));
        Link pathLink = getPathLink();
        pathLink.add(new CssClass("item-link"));
        Label label = new Label("pathLabel", new AbstractReadOnlyModel<String>() {
            @Override
            public String getObject() {
                return watchedPath.getId();
            }
        }) {
            @Override
            public boolean isVisible() {
                // This label is shown exactly when the link is hidden, based on read permission on
                // the watched path.
                return !authorizationService.canRead(watchedPath);
            }
        };
        add(label);
        add(pathLink);

    }


    /**
     * Retrieve the link for the nearest watched parent
     *
     * @return link to the watched parent
     */
    private Link getPathLink() {
        Link pathLink = new Link("pathLink") {
            @Override
            public boolean isVisible() {
                // Users without read permission on the watched path get the plain label instead of
                // a link.
                return authorizationService.canRead(watchedPath);
            }

            @Override
            public void onComponentTagBody(MarkupStream markupStream, ComponentTag openTag) {
                String id = watchedPath.getId();
                // Same trimming as WatcherListActionableItem: a trailing ":" is removed once.
                String desplayablePath = StringUtils.removeEnd(id, ":");
                replaceComponentTagBody(markupStream, openTag, desplayablePath);
            }

            @Override
            public void onClick() {
                RequestCycle.get().setResponsePage(new BrowseRepoPage(watchedPath));
            }
        };
        return pathLink;
    }
}
