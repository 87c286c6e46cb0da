// Stand-in for the server core's web UI: a titled text area with a help line, whose text is read back.
package org.talleto.common.wicket.panel.editor;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.Model;

public class TextEditorPanel extends Panel {

    private final TextArea<String> editor;

    public TextEditorPanel(String id, String title, String helpMessage) {
        super(id);
        add(new Label("title", title));
        add(new Label("helpMessage", helpMessage));
        editor = new TextArea<String>("editor", Model.of(""));
        editor.setOutputMarkupId(true);
        add(editor);
    }

    public void setEditorValue(String value) {
        editor.setModelObject(value);
    }

    public String getEditorValue() {
        return editor.getModelObject();
    }

    /**
     * Puts the cursor in the editor when shown.
     */
    public void focus() {
        editor.add(new org.apache.wicket.AttributeModifier("autofocus", "autofocus"));
    }
}
