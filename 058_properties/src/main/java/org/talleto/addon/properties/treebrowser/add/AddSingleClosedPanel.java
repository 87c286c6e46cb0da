/*
 * A modal panel for adding exactly one value chosen from a property's predefined values through a
 * drop-down. The drop-down writes the chosen PredefinedValue into selectedItem through a
 * PropertyModel. It starts on the first value flagged as default, or else on the first value in
 * the list. getSelectedValues wraps the string of that one choice for the base panel to save.
 */
package org.talleto.addon.properties.treebrowser.add;

import java.util.List;

import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.model.PropertyModel;
import org.talleto.addon.properties.treebrowser.PropertiesTabPanel;
import org.talleto.common.wicket.WicketProperty;
import org.talleto.common.wicket.component.border.titled.TitledBorder;
import org.talleto.common.wicket.property.PropertyItem;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.descriptor.property.Property;
import org.talleto.webapp.wicket.actionable.tree.ActionableItemsTree;

public class AddSingleClosedPanel extends AddValueBasePanel {

    @WicketProperty
    private PredefinedValue selectedItem;

    public AddSingleClosedPanel(ActionableItemsTree tree,
            PropertiesTabPanel propertiesTabPanel, PropertyItem propertyItem) {

        super(tree, propertiesTabPanel, propertyItem);
        setInitialWidth(420);
        add(form);

        TitledBorder border = new TitledBorder("border");
        form.add(border);


        Property property = propertyItem.getProperty();
        List<PredefinedValue> valueList = property.getPredefinedValues();
        DropDownChoice<PredefinedValue> propertySelectDropDown = new DropDownChoice<PredefinedValue>(
                "propertySelect", new PropertyModel(this, "selectedItem"), valueList);
        PredefinedValue defaultValue = getDefaultObject(valueList);
        propertySelectDropDown.setDefaultModelObject(defaultValue);
        border.add(propertySelectDropDown);
    }


    @Override
    protected String[] getSelectedValues() {
        // The array always has one element, so the base panel's empty-array check never rejects
        // input from this panel.
        return new String[] {selectedItem.getValue()};
    }

    /**
     * The first default-flagged value wins. For example, in A, B(default), C(default) the default
     * is B, and with no flags it is A.
     */
    private PredefinedValue getDefaultObject(List<PredefinedValue> valueList) {
        for (PredefinedValue value : valueList) {
            if (value.isDefaultValue()) {
                return value;
            }
        }
        // With no default, the first value is used; an empty list makes get(0) throw
        // IndexOutOfBoundsException.
        return valueList.get(0);
    }

}
