/*
 * Offers the property's predefined values in a sorted drag-and-drop selection and hands the chosen
 * ones to the base panel's Save button as value strings. The selection component reads and writes
 * the selections field through a property model, so what the user drags ends up in that field, and
 * getSelectedValues later maps the same field to strings.
 */
package org.talleto.addon.properties.treebrowser.edit;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.wicket.model.PropertyModel;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.dnd.select.DragDropSelection;
import org.talleto.common.wicket.component.dnd.select.sorted.SortedDragDropSelection;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;

/**
 * This class behaves as a multi select choice list to be rendered into the browsed artifact's properties panel in the
 * browser tree
 */
public class EditMultiClosedPanel extends EditPropertyValueBasePanel {
    /**
     * Shared state between the drag-drop component and getSelectedValues; the property model in
     * the constructor finds it by the name "selections", so renaming the field breaks the binding.
     */
    @WicketProperty
    List<PredefinedValue> selections;

    public EditMultiClosedPanel(EditValueButtonRefreshBehavior refreshBehavior, PropertyItem propertyItem,
            List<PredefinedValue> selections) {
        super(refreshBehavior, propertyItem);
        this.selections = selections;
        TitledBorder titledBorder = new TitledBorder("border");
        form.add(titledBorder);
        Property prop = propertyItem.getProperty();
        DragDropSelection<PredefinedValue> ddSelection =
                new SortedDragDropSelection<PredefinedValue>("valueSelections",
                        new PropertyModel<List<PredefinedValue>>(this, "selections"), prop.getPredefinedValues());
        // Only when the list passed in is empty and some predefined values are flagged as default do
        // they replace it; otherwise the given selections are kept.
        List<PredefinedValue> defaultValues = getDefaultValues(prop);
        if (!defaultValues.isEmpty() && (selections == null || selections.isEmpty())) {
            // Setting the component's model object writes through the property model, so the
            // defaults land in the selections field itself.
            ddSelection.setDefaultModelObject(defaultValues);
        }
        titledBorder.add(ddSelection);
    }

    @Override
    protected String[] getSelectedValues() {
        List<String> stringValues = Lists.newArrayList();
        // Keeps the selection's order; for selections [a, b] the result is {"a", "b"}. An empty
        // selection yields an empty array, which the base panel rejects with "Please choose a
        // value."
        for (PredefinedValue selection : selections) {
            stringValues.add(selection.getValue());
        }
        return stringValues.toArray(new String[stringValues.size()]);
    }

    private List<PredefinedValue> getDefaultValues(Property prop) {
        List<PredefinedValue> defaultValues = Lists.newArrayList();

        List<PredefinedValue> predefinedValues = prop.getPredefinedValues();
        // Collects every value flagged as default, in predefined order; with none flagged the list
        // stays empty and the constructor keeps the given selections.
        for (PredefinedValue value : predefinedValues) {
            if (value.isDefaultValue()) {
                defaultValues.add(value);
            }
        }
        return defaultValues;
    }
}
