/*
 * A modal panel for adding one free-text value typed into a text editor, with no predefined list.
 * The editor takes focus when the dialog opens, and getSelectedValues reads its text for the base
 * panel's Add link.
 */
package org.talleto.addon.properties.treebrowser.add;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.common.wicket.panel.editor.TextEditorPanel;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;

public class AddSingleOpenPanel extends AddValueBasePanel {
    private TextEditorPanel propertyEditor;

    public AddSingleOpenPanel(ActionableItemsTree tree,
            PropertiesTabPanel propertiesTabPanel, PropertyItem propertyItem) {

        super(tree, propertiesTabPanel, propertyItem);
        add(form);

        propertyEditor = new TextEditorPanel("propertyEditor", "Property Editor",
                "Type the value you would like to add to the selected property");
        propertyEditor.focus();
        form.add(propertyEditor);
    }


    @Override
    protected String[] getSelectedValues() {
        String editorValue = propertyEditor.getEditorValue();
        // Blank input (null, empty or whitespace only) becomes "". One value is therefore always
        // returned and is never rejected by the base panel's empty check; for example "   " is
        // saved as "".
        if (StringUtils.isBlank(editorValue)) {
            editorValue = "";
        }
        return new String[] {editorValue};
    }

}
