/*
 * Shows the property's predefined values in a drop-down and hands the picked one to the base
 * panel's Save button as a single value string. The drop-down is bound to the selectedItem field
 * through a property model, so choosing an entry sets the field and getSelectedValues reads it
 * back.
 */
package org.talleto.addon.properties.treebrowser.edit;

import java.util.List;

import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.model.PropertyModel;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.component.modal.panel.EditValueButtonRefreshBehavior;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;

/**
 * This class behaves as a non-multi select choice list to be rendered into the browsed artifact's properties panel
 * in the browser tree
 */
public class EditSingleClosedPanel extends EditPropertyValueBasePanel {
    @WicketProperty
    private PredefinedValue selectedItem;

    public EditSingleClosedPanel(EditValueButtonRefreshBehavior refreshBehavior, PropertyItem propertyItem,
            PredefinedValue originalValue) {
        super(refreshBehavior, propertyItem);
        // A null original value leaves selectedItem unset, so the default chosen below can take
        // its place.
        if (originalValue != null) {
            selectedItem = originalValue;
        }
        setInitialWidth(420);
        TitledBorder titledBorder = new TitledBorder("border");
        form.add(titledBorder);
        Property prop = propertyItem.getProperty();
        List<PredefinedValue> valueList = prop.getPredefinedValues();
        DropDownChoice<PredefinedValue> propertySelectDropDown = new DropDownChoice<PredefinedValue>("propertySelect",
                new PropertyModel<PredefinedValue>(this, "selectedItem"), valueList);

        PredefinedValue default1 = getDefaultObject(valueList);
        // Without a current value, the dropdown starts on the value flagged as default, or else on
        // the first predefined value.
        if (originalValue == null) {
            // This writes through the property model, so selectedItem holds the default before the
            // user touches the drop-down.
            propertySelectDropDown.setDefaultModelObject(default1);
        }

        titledBorder.add(propertySelectDropDown);
    }

    @Override
    protected String[] getSelectedValues() {
        // Always a one-element array, so the base panel's empty-array check does not reject it.
        return new String[]{selectedItem.getValue()};

    }

    private PredefinedValue getDefaultObject(List<PredefinedValue> valueList) {

        // The first flagged value wins when several are flagged; for values [x, y*, z*] it returns
        // y.
        for (PredefinedValue predefinedValue : valueList) {
            if (predefinedValue.isDefaultValue()) return predefinedValue;
        }
        return valueList.get(0);

    }
}
