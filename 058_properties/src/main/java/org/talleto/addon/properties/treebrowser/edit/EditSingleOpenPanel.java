/*
 * Offers a free-text editor prefilled with the current value and hands the typed text to the base
 * panel's Save button as a single value.
 */
package org.talleto.addon.properties.treebrowser.edit;

import org.apache.commons.lang.StringUtils;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.panel.editor.TextEditorPanel;
import org.talleto.common.wicket.property.PropertyItem;

/**
 * This class behaves as a single external text field to be rendered into the browsed artifact's properties panel in the
 * browser tree
 */
public class EditSingleOpenPanel extends EditPropertyValueBasePanel {

    private TextEditorPanel propertyEditor;

    public EditSingleOpenPanel(EditValueButtonRefreshBehavior refreshBehavior, PropertyItem propertyItem,
            String values) {
        super(refreshBehavior, propertyItem);
        propertyEditor = new TextEditorPanel("propertyEditor", "Property Editor",
                "Type the value you would like to add to the selected property");
        propertyEditor.setEditorValue(values);

        propertyEditor.focus();
        form.add(propertyEditor);
    }

    @Override
    protected String[] getSelectedValues() {
        String editorValue = propertyEditor.getEditorValue();
        // Blank input such as "   " becomes "", and since the array still has one element the base
        // panel saves an empty value instead of reporting an error.
        if (StringUtils.isBlank(editorValue)) {
            editorValue = "";
        }
        return new String[]{editorValue};
    }
}
