/*
 * Lists the properties of one property set in a modal-editing table with columns for name, value
 * type and predefined values. Create and update open a PropertyCreateUpdatePanel and pass it this
 * panel, which exposes the set and the mutable config descriptor through its getters. Delete
 * removes a property from the set by name. The rows come straight from the set's own property
 * list, so changes made to the set show up in the table.
 */
package org.talleto.addon.properties.config.property;

import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.model.Model;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.panel.list.ModalListPanel;
import org.talleto.common.wicket.component.table.columns.LocalizedLabelColumn;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.property.Property;
import org.talleto.descriptor.property.PropertySet;

/**
 * Displays a list of the properties of a property set and their values
 */
public class PropertiesListPanel extends ModalListPanel<Property> {

    private PropertySet propertySet;
    /**
     * Only stored here and handed out through getMutableDescriptor, for the create and update
     * panels to use.
     */
    private final MutableCentralConfigDescriptor mutableDescriptor;


    public PropertiesListPanel(String id, PropertySet propertySet, MutableCentralConfigDescriptor mutableDescriptor) {
        super(id);
        this.propertySet = propertySet;
        this.mutableDescriptor = mutableDescriptor;
    }

    protected BaseModalPanel newCreateItemPanel() {
        // Create starts from a fresh, empty Property each time the action is opened.
        return new PropertyCreateUpdatePanel(CreateUpdateAction.CREATE, new Property(), this);
    }

    @Override
    protected BaseModalPanel newUpdateItemPanel(Property itemObject) {
        // Update passes the row's own Property object, not a copy, to the edit panel.
        return new PropertyCreateUpdatePanel(CreateUpdateAction.UPDATE, itemObject, this);
    }

    public String getTitle() {
        return "Properties";
    }

    protected List<Property> getList() {
        return propertySet.getProperties();
    }

    protected void addColumns(List<? super IColumn<Property>> columns) {
        columns.add(new PropertyColumn<Property>(Model.of("Property Name"), "name", "name"));
        // The value type is shown as a localized label, and the nowrap class keeps it on one line.
        columns.add(new LocalizedLabelColumn<Property>(Model.of("Value Type"), "propertyType", "propertyType") {
            @Override
            public String getCssClass() {
                return "nowrap";
            }
        });
        // Each row reads the formattedValues property expression from its Property.
        columns.add(
                new PropertyColumn<Property>(Model.of("Predefined Values"), "formattedValues", "formattedValues"));
    }

    @Override
    protected String getDeleteConfirmationText(Property itemObject) {
        String name = itemObject.getName();
        return "Are you sure you wish to delete the property '" + name + "'?";
    }

    @Override
    protected void deleteItem(Property itemObject, AjaxRequestTarget target) {
        // Deletion goes by name, so the property name identifies an entry within the set. The Ajax
        // target is not used here.
        propertySet.removeProperty(itemObject.getName());
    }

    public PropertySet getPropertySet() {
        return propertySet;
    }

    public MutableCentralConfigDescriptor getMutableDescriptor() {
        return mutableDescriptor;
    }
}
