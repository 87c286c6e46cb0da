// Stand-in for the server core's web UI: an item of the UI with its actions.
package org.talleto.webapp.actionable;

import java.util.LinkedHashSet;
import java.util.Set;

import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.action.ItemAction;

public abstract class ActionableItemBase implements ActionableItem {

    private final Set<ItemAction> actions = new LinkedHashSet<>();

    public Set<ItemAction> getActions() {
        return actions;
    }

    @Override
    public String getCssClass() {
        return "";
    }

    @Override
    public void filterActions(AuthorizationService authService) {
    }
}
