// Stand-in for the server core's web UI: an item of the UI that actions are done on.
package org.talleto.webapp.actionable;

import java.io.Serializable;

import org.talleto.api.security.AuthorizationService;

public interface ActionableItem extends Serializable {

    /**
     * The actions that can be done on the item (none unless the item says).
     */
    default java.util.Set<org.talleto.webapp.actionable.action.ItemAction> getActions() {
        return new java.util.LinkedHashSet<>();
    }

    String getDisplayName();

    String getCssClass();

    /**
     * Removes the actions the user may not do.
     */
    void filterActions(AuthorizationService authService);
}
