// Stand-in for the server core's web UI: a named action on an item.
package org.talleto.webapp.actionable.action;

import java.io.Serializable;

import org.talleto.webapp.actionable.ActionableItem;
import org.talleto.webapp.actionable.event.ItemEvent;

public abstract class ItemAction implements Serializable {

    private final String name;

    protected ItemAction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract void onAction(ItemEvent evt);

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDisplayName(ActionableItem actionableItem) {
        return name;
    }

    /**
     * The question asked before the action is done; null to ask none.
     */
    public String getConfirmationMessage(ActionableItem actionableItem) {
        return null;
    }

    public String getCssClass() {
        return getClass().getSimpleName();
    }
}
