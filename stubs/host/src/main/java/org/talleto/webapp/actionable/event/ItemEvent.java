// Stand-in for the server core's web UI: an action done on an item of the tree or a table.
package org.talleto.webapp.actionable.event;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.talleto.webapp.actionable.ActionableItem;

public class ItemEvent {

    private final ActionableItem source;
    private final AjaxRequestTarget target;
    private final ItemEventTargetComponents targetComponents;

    public ItemEvent(ActionableItem source) {
        this(source, null, null);
    }

    public ItemEvent(ActionableItem source, AjaxRequestTarget target) {
        this(source, target, null);
    }

    public ItemEvent(ActionableItem source, AjaxRequestTarget target, ItemEventTargetComponents targetComponents) {
        this.source = source;
        this.target = target;
        this.targetComponents = targetComponents;
    }

    public ActionableItem getSource() {
        return source;
    }

    /**
     * The Ajax request the action came with.
     */
    public AjaxRequestTarget getTarget() {
        return target;
    }

    /**
     * The components around the item (the tree, the details container, the modal window).
     */
    public ItemEventTargetComponents getTargetComponents() {
        return targetComponents;
    }
}
