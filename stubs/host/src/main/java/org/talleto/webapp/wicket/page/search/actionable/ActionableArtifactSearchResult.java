// Stand-in for the server core's web UI: a search result of a stored item, with its download action (offered when the
// user may read the item).
package org.talleto.webapp.wicket.page.search.actionable;

import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.actionable.event.ItemEvent;

public class ActionableArtifactSearchResult<T extends ItemSearchResult> extends ActionableSearchResult<T> {

    protected final ItemAction downloadAction;

    public ActionableArtifactSearchResult(T searchResult) {
        super(searchResult);
        downloadAction = new ItemAction("Download") {
            @Override
            public void onAction(ItemEvent evt) {
            }
        };
        getActions().add(downloadAction);
    }

    @Override
    public void filterActions(AuthorizationService authService) {
        downloadAction.setEnabled(authService.canRead(getRepoPath()));
    }
}
