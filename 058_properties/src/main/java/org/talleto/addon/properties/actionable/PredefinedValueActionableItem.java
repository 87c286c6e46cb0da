/*
 * Adapts one predefined property value to the actionable-item model. The value string is its
 * display name and it uses the document CSS class. Its only action is a delete that hands control
 * to the callback the caller supplies.
 */
package org.talleto.addon.properties.actionable;

import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.property.PredefinedValue;
import org.talleto.webapp.actionable.ActionableItemBase;
import org.talleto.webapp.actionable.action.callback.DeleteCallback;
import org.talleto.webapp.actionable.action.callback.DeleteCallbackAction;
import org.talleto.webapp.wicket.util.ItemCssClass;

/**
 * Represents the document icon and text display of a predefined value.
 *
 */

@SuppressWarnings({"unchecked"})
public class PredefinedValueActionableItem extends ActionableItemBase {
    private PredefinedValue predefinedValue;

    public PredefinedValueActionableItem(PredefinedValue predefinedValue, DeleteCallback callback) {
        this.predefinedValue = predefinedValue;
        // The delete action is registered once, at construction. filterActions is empty, so this
        // action is never removed by permission checks.
        getActions().add(new DeleteCallbackAction(callback));
    }

    public Panel newItemDetailsPanel(String id) {
        return null;
    }

    public String getDisplayName() {
        return predefinedValue.getValue();
    }

    // Exposes the default-value flag of the wrapped predefined value.
    public boolean getDefaultValue() {
        return predefinedValue.isDefaultValue();
    }

    public String getCssClass() {
        return ItemCssClass.doc.getCssClass();
    }

    public void filterActions(AuthorizationService authService) {
    }

    public PredefinedValue getPredefinedValue() {
        return predefinedValue;
    }
}
