// Stand-in for the server core's web UI: a label that shows its text cut to a length, and the whole text as a tooltip.
package org.talleto.common.wicket.component.label.tooltip;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;

public class TooltipLabel extends Label {

    private final int maxLength;
    private String text;

    public TooltipLabel(String id, IModel<?> model, int maxLength) {
        super(id, model);
        this.maxLength = maxLength;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();
        String full = getDefaultModelObjectAsString();
        text = maxLength > 0 && full.length() > maxLength ? full.substring(0, maxLength) + "..." : full;
    }

    @Override
    public void onComponentTagBody(org.apache.wicket.markup.MarkupStream markupStream, ComponentTag openTag) {
        replaceComponentTagBody(markupStream, openTag, text);
    }

    @Override
    protected void onComponentTag(ComponentTag tag) {
        super.onComponentTag(tag);
        tag.put("title", getDefaultModelObjectAsString());
    }
}
