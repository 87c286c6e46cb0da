/*
 * Lists the visible property sets of the central configuration and lets the user create, edit or
 * delete them in modals. The panel keeps one mutable descriptor, fetched at construction. Create
 * and update panels are given that instance, deletion removes from it, and each change is saved
 * and reloaded through the config service. When a modal closes, a fresh mutable descriptor is
 * fetched and the table is re-rendered.
 */
package org.talleto.addon.properties.config.set;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.model.Model;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.wicket.component.CreateUpdateAction;
import org.talleto.common.wicket.component.modal.panel.BaseModalPanel;
import org.talleto.common.wicket.component.panel.list.ModalListPanel;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.property.PropertySet;
import org.talleto.webapp.wicket.page.config.SchemaHelpBubble;
import org.talleto.webapp.wicket.page.config.SchemaHelpModel;

public class PropertySetsListPanel extends ModalListPanel<PropertySet> {

    @SpringBean
    private CentralConfigService centralConfigService;
    /**
     * Editable descriptor shared with the create/update panels; it is replaced after each modal
     * closes.
     */
    private MutableCentralConfigDescriptor mutableDescriptor;

    public PropertySetsListPanel(String id) {
        super(id);
        // The @SpringBean field is already filled here, because Wicket's Spring injector runs
        // inside the component constructor called by super(id).
        this.mutableDescriptor = centralConfigService.getMutableDescriptor();
    }

    @Override
    public String getTitle() {
        return "Property Sets";
    }

    @Override
    protected Component newToolbar(String id) {
        // Help is read from the current saved descriptor, not from the mutable copy.
        CentralConfigDescriptor descriptor =
                centralConfigService.getDescriptor();
        SchemaHelpModel helpModel = new SchemaHelpModel(descriptor, "propertySets");
        return new SchemaHelpBubble(id, helpModel);
    }

    @Override
    protected BaseModalPanel newCreateItemPanel() {
        // A new empty set is handed to the create panel, which adds it to the descriptor only on a
        // valid submit.
        return new MyPropertySetCreateUpdatePanel(new PropertySet(), CreateUpdateAction.CREATE);
    }

    @Override
    protected BaseModalPanel newUpdateItemPanel(PropertySet itemObject) {
        return new MyPropertySetCreateUpdatePanel(itemObject, CreateUpdateAction.UPDATE);
    }

    @Override
    protected List<PropertySet> getList() {
        // Only visible sets are listed; hidden ones stay in the descriptor but cannot be edited or
        // deleted here. Sets [a visible, b hidden] give [a].
        List<PropertySet> sets = mutableDescriptor.getPropertySets();
        return Lists.newArrayList(Iterables.filter(sets, new Predicate<PropertySet>() {
            @Override
            public boolean apply(PropertySet input) {
                return input.isVisible();
            }
        }));
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected void addColumns(List<? super IColumn<PropertySet>> columns) {
        columns.add(new PropertyColumn<PropertySet>(Model.of("Property Set Name"), "name", "name"));
    }

    @Override
    protected String getDeleteConfirmationText(PropertySet itemObject) {
        String name = itemObject.getName();
        return "Are you sure you wish to delete the property set '" + name + "'?";
    }

    @Override
    protected void deleteItem(PropertySet itemObject, AjaxRequestTarget target) {
        // Removes the set by name, then saves and reloads the configuration.
        mutableDescriptor.removePropertySet(itemObject.getName());
        centralConfigService.saveEditedDescriptorAndReload(mutableDescriptor);
    }

    /**
     * Binds the shared create/update panel to this list's current descriptor and refreshes the
     * list when the modal closes.
     */
    private class MyPropertySetCreateUpdatePanel extends PropertySetCreateUpdatePanel {
        private MyPropertySetCreateUpdatePanel(PropertySet propertySet,
                CreateUpdateAction action) {
            super(propertySet, PropertySetsListPanel.this.mutableDescriptor, action);
        }

        @Override
        public void onClose(AjaxRequestTarget target) {
            super.onClose(target);
            // Refetches the mutable descriptor so that later edits start from the saved, reloaded
            // configuration, then re-renders the table to show any change.
            mutableDescriptor = PropertySetsListPanel.this.centralConfigService.getMutableDescriptor();
            target.add(getTable());
        }
    }
}
