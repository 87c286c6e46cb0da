/*
 * A modal panel for adding one value through an editable combo box that offers a property's
 * predefined values. The predefined values are reduced to their strings for the combo box, which
 * writes its current text into selectedItem through a PropertyModel. The initial text is the first
 * default-flagged value, else the first value, and is left unset when the list is empty.
 * getSelectedValues hands that single string to the base panel.
 */
package org.talleto.addon.properties.treebrowser.add;

import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.model.PropertyModel;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.combobox.ComboBox;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;

public class AddSingleOpenPredefinedPanel extends AddValueBasePanel {

    /**
     * A plain String rather than a PredefinedValue, because the combo box works with the value
     * strings only.
     */
    @WicketProperty
    private String selectedItem;

    public AddSingleOpenPredefinedPanel(ActionableItemsTree tree,
            PropertiesTabPanel propertiesTabPanel, PropertyItem propertyItem) {

        super(tree, propertiesTabPanel, propertyItem);
        add(form);

        //Editable combo box
        TitledBorder border = new TitledBorder("border");
        form.add(border);

        Property property = propertyItem.getProperty();
        List<PredefinedValue> predefinedValueList = property.getPredefinedValues();
        List<String> valueStringList = getValueStringList(predefinedValueList);
        ComboBox propertySelectComboBox = new ComboBox("propertyComboBox",
                new PropertyModel(this, "selectedItem"), valueStringList);
        PredefinedValue defaultValue = getDefaultObject(predefinedValueList);
        // A null default means the predefined list is empty, so the combo box starts with no
        // preset text.
        if (defaultValue != null) {
            propertySelectComboBox.setDefaultModelObject(defaultValue.getValue());
        }

        border.add(propertySelectComboBox);
    }


    @Override
    protected String[] getSelectedValues() {
        // selectedItem is returned as it is, even when null. The array length is always 1, so the
        // base panel's empty check does not apply here.
        return new String[] {selectedItem};
    }

    private List<String> getValueStringList(List<PredefinedValue> predefinedValueList) {
        List<String> valueList = new ArrayList<String>();
        for (PredefinedValue value : predefinedValueList) {
            valueList.add(value.getValue());
        }
        return valueList;
    }

    private PredefinedValue getDefaultObject(List<PredefinedValue> valueList) {
        for (PredefinedValue value : valueList) {
            if (value.isDefaultValue()) {
                return value;
            }
        }
        // Unlike the drop-down panel, an empty list yields null here instead of an exception.
        return valueList.isEmpty() ? null : valueList.get(0);
    }
}
