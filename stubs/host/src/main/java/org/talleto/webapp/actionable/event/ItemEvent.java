// Stand-in for the server core's web UI: an action done on an item of the tree or a table.
package org.talleto.webapp.actionable.event;

import org.talleto.webapp.actionable.ActionableItem;

public class ItemEvent {

    private final org.talleto.webapp.actionable.ActionableItem source;

    private final org.apache.wicket.ajax.AjaxRequestTarget target;

    public ItemEvent(org.talleto.webapp.actionable.ActionableItem source) {
        this(source, null);
    }

    public ItemEvent(org.talleto.webapp.actionable.ActionableItem source, org.apache.wicket.ajax.AjaxRequestTarget target) {
        this.source = source;
        this.target = target;
    }

    public org.apache.wicket.ajax.AjaxRequestTarget getTarget() {
        return target;
    }

    public org.talleto.webapp.actionable.ActionableItem getSource() {
        return source;
    }
}
