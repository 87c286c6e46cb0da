// Stand-in for the server core's web UI: the action that downloads the item (the browser is sent to its URL).
package org.talleto.webapp.actionable.action;

import org.apache.wicket.request.cycle.RequestCycle;
import org.apache.wicket.request.http.handler.RedirectRequestHandler;
import org.talleto.repo.RepoPath;
import org.talleto.webapp.actionable.event.ItemEvent;

public class DownloadAction extends ItemAction {

    public static final String ACTION_NAME = "Download";

    public DownloadAction() {
        super(ACTION_NAME);
    }

    @Override
    public void onAction(ItemEvent evt) {
        RepoPath repoPath = ((org.talleto.webapp.actionable.RepoAwareActionableItem) evt.getSource()).getRepoPath();
        RequestCycle.get().scheduleRequestHandlerAfterCurrent(
                new RedirectRequestHandler("/" + repoPath.getRepoKey() + "/" + repoPath.getPath()));
    }
}
