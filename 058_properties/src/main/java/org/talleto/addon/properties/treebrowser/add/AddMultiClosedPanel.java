/*
 * A modal panel for adding several values chosen from a property's fixed list of predefined
 * values. The user picks values in a sorted drag-and-drop selection, which is bound through a
 * PropertyModel to the selections field. Values flagged as defaults are preselected. When the base
 * panel's Add link is submitted, getSelectedValues turns the chosen PredefinedValue objects into
 * their string values for saving.
 */
package org.talleto.addon.properties.treebrowser.add;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.model.PropertyModel;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.dnd.select.DragDropSelection;
import org.talleto.common.wicket.component.dnd.select.sorted.SortedDragDropSelection;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;

public class AddMultiClosedPanel extends AddValueBasePanel {

    @WicketProperty
    List<PredefinedValue> selections;

    public AddMultiClosedPanel(ActionableItemsTree tree,
            PropertiesTabPanel propertiesTabPanel, PropertyItem propertyItem) {

        super(tree, propertiesTabPanel, propertyItem);
        // The base constructor only creates the form, so each subclass must add it to the panel
        // itself.
        add(form);

        //DragDropSelection
        TitledBorder border = new TitledBorder("border");
        form.add(border);

        Property property = propertyItem.getProperty();
        // The raw PropertyModel makes this assignment unchecked.
        @SuppressWarnings({"unchecked"})
        DragDropSelection<PredefinedValue> valueSelections = new SortedDragDropSelection<PredefinedValue>(
                "valueSelections", new PropertyModel(this, "selections"), property.getPredefinedValues());
        List<PredefinedValue> defaultValues = getDefaultValues(property);
        // The model is overridden only when at least one default exists; otherwise the selection
        // starts from the current value of selections.
        if (!defaultValues.isEmpty()) {
            valueSelections.setDefaultModelObject(defaultValues);
        }

        border.add(valueSelections);
    }

    @Override
    protected String[] getSelectedValues() {
        ArrayList<String> selectedValues = new ArrayList<String>();
        // The string values keep the order of the selection. For example, choosing A and C out of
        // A, B and C yields {"A", "C"}. An empty selection yields an empty array, which the base
        // panel rejects with "Please choose a value."
        for (PredefinedValue value : selections) {
            selectedValues.add(value.getValue());
        }
        return selectedValues.toArray(new String[selectedValues.size()]);
    }

    private List<PredefinedValue> getDefaultValues(Property property) {
        ArrayList<PredefinedValue> defaultValues = new ArrayList<PredefinedValue>();
        List<PredefinedValue> predefinedValues = property.getPredefinedValues();
        // Every value flagged as default is collected, not just the first one.
        for (PredefinedValue value : predefinedValues) {
            if (value.isDefaultValue()) {
                defaultValues.add(value);
            }
        }
        return defaultValues;
    }
}
