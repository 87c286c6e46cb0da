/*
 * Offers the property's predefined values as strings in a combo box and hands the chosen string to
 * the base panel's Save button as a single value. The combo box is bound to the selectedItem field
 * through a property model. The constructor fills that field from a non-blank original value or
 * else from a default predefined value, and getSelectedValues reads it back.
 */
package org.talleto.addon.properties.treebrowser.edit;

import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.model.PropertyModel;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.combobox.ComboBox;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;

/**
 * This class behaves as a combo box with an option to add an external text field to be rendered into the browsed
 * artifact's properties panel in the browser tree
 */
public class EditSingleOpenPredefinedPanel extends EditPropertyValueBasePanel {

    @WicketProperty
    private String selectedItem;

    public EditSingleOpenPredefinedPanel(EditValueButtonRefreshBehavior refreshBehavior, PropertyItem propertyItem,
            PredefinedValue originalValue) {
        super(refreshBehavior, propertyItem);
        // A blank original value counts as no value, so the default below is still applied.
        if ((originalValue != null) && StringUtils.isNotBlank(originalValue.getValue())) {
            selectedItem = originalValue.getValue();
        }

        TitledBorder titledBorder = new TitledBorder("border");
        form.add(titledBorder);
        Property prop = propertyItem.getProperty();
        List<PredefinedValue> predefinedValueList = prop.getPredefinedValues();
        List<String> valueStringList = getValueStringList(predefinedValueList);
        ComboBox propertySelectComboBox = new ComboBox("propertyComboBox",
                new PropertyModel<String>(this, "selectedItem"), valueStringList);

        PredefinedValue defaultValueObject = getDefaultObject(predefinedValueList);
        // Applied only when no original value was taken; writing through the property model sets
        // selectedItem to the default's string.
        if (defaultValueObject != null && selectedItem == null) {
            propertySelectComboBox.setDefaultModelObject(defaultValueObject.getValue());
        }

        titledBorder.add(propertySelectComboBox);
    }

    @Override
    protected String[] getSelectedValues() {
        // One element even when selectedItem is still null, for example with no predefined values
        // and no original value.
        return new String[]{selectedItem};
    }

    private List<String> getValueStringList(List<PredefinedValue> predefinedValueList) {
        List<String> valueList = Lists.newArrayList();
        for (PredefinedValue predefinedValue : predefinedValueList) {
            valueList.add(predefinedValue.getValue());
        }
        return valueList;
    }

    /**
     * Returns the first flagged value, else the first value, else null for an empty list; for
     * values [a, b*] it returns b, for [a, b] it returns a.
     */
    private PredefinedValue getDefaultObject(List<PredefinedValue> valueList) {
        for (PredefinedValue predefinedValue : valueList) {
            if (predefinedValue.isDefaultValue()) {
                return predefinedValue;
            }
        }

        PredefinedValue defaultVal = null;
        if (!valueList.isEmpty()) {
            defaultVal = valueList.get(0);
        }

        return defaultVal;
    }
}
