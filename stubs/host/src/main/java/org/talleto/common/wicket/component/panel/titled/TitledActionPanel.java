// Stand-in for the server core's web UI: a titled panel with a row of action buttons under its content (the default
// one pressed by the Enter key).
package org.talleto.common.wicket.component.panel.titled;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.IMarkupCacheKeyProvider;
import org.apache.wicket.markup.IMarkupResourceStreamProvider;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.util.resource.IResourceStream;
import org.apache.wicket.util.resource.StringResourceStream;
import org.talleto.common.wicket.behavior.defaultbutton.DefaultButtonBehavior;

public class TitledActionPanel extends TitledPanel {

    private final RepeatingView buttons = new RepeatingView("buttons");

    public TitledActionPanel(String id) {
        super(id);
        add(buttons);
    }

    /**
     * Adds a button; its id is made from the button's own, which the markup doesn't name.
     */
    public void addButton(Component button) {
        buttons.add(new ButtonHolder(buttons.newChildId(), button));
    }

    public void addDefaultButton(Component button) {
        addButton(button);
        add(new DefaultButtonBehavior(button));
    }

    /**
     * A place for a button in the row, its markup made for the button's id.
     */
    static class ButtonHolder extends Panel implements IMarkupResourceStreamProvider,
            IMarkupCacheKeyProvider {

        private final String buttonId;

        ButtonHolder(String id, Component button) {
            super(id);
            buttonId = button.getId();
            add(button);
        }

        @Override
        public IResourceStream getMarkupResourceStream(MarkupContainer container, Class<?> containerClass) {
            return new StringResourceStream("<wicket:panel><a wicket:id=\"" + buttonId + "\"></a></wicket:panel>");
        }

        @Override
        public String getCacheKey(MarkupContainer container, Class<?> containerClass) {
            return null;
        }
    }
}
