// Stand-in for the server core's web UI: an item of the UI that actions are done on.
package org.talleto.webapp.actionable;

import java.io.Serializable;

import org.talleto.api.security.AuthorizationService;

public interface ActionableItem extends Serializable {

    String getDisplayName();

    String getCssClass();

    /**
     * Removes the actions the user may not do.
     */
    void filterActions(AuthorizationService authService);
}
