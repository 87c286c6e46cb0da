/*
 * Wraps a property search result as an actionable item. The base class filters its actions by
 * authorization, and download is also turned off when the found item is a folder.
 */
package org.talleto.addon.properties.actionable;

import org.talleto.api.search.property.PropertySearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.wicket.page.search.actionable.ActionableArtifactSearchResult;

public class ActionablePropertySearchResult extends ActionableArtifactSearchResult<PropertySearchResult> {

    public ActionablePropertySearchResult(PropertySearchResult searchResult) {
        super(searchResult);
    }

    @Override
    public void filterActions(AuthorizationService authService) {
        super.filterActions(authService);
        // This check runs after the base filtering, so a folder result never keeps download
        // enabled, whatever the permissions allowed.
        if (searchResult.getItemInfo().isFolder()) {
            downloadAction.setEnabled(false);
        }
    }
}
