/*
 * Holds one property name and its values, flattened into a single display string, and carries the
 * actions the caller supplies. filterActions does nothing, so those actions are left exactly as
 * given.
 */
package org.talleto.addon.properties.actionable;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.wicket.markup.html.panel.Panel;
import org.talleto.api.security.AuthorizationService;
import org.talleto.webapp.actionable.ActionableItemBase;
import org.talleto.webapp.actionable.action.ItemAction;
import org.talleto.webapp.wicket.util.ItemCssClass;

/**
 * List property properties title and values
 *
 */

@SuppressWarnings({"unchecked"})
public class PropertyListActionableItem extends ActionableItemBase {
    private String propertyName;
    private String propertyValues;

    // The values are joined once here, so later changes to the passed set do not show up in
    // getPropertyValues.
    public PropertyListActionableItem(String propertyName, Set<String> propertyValues, List<ItemAction> actions) {
        this.propertyName = propertyName;
        setValues(propertyValues);
        getActions().addAll(actions);
    }

    public Panel newItemDetailsPanel(String id) {
        return null;
    }

    public String getDisplayName() {
        return propertyName;
    }

    public String getCssClass() {
        return ItemCssClass.doc.getCssClass();
    }

    public void filterActions(AuthorizationService authService) {
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValues() {
        return propertyValues;
    }

    // Joins the values in the set's iteration order with "; " between them and nothing after the
    // last one, so {a, b} becomes "a; b". An empty set gives an empty string, and a null set
    // throws NullPointerException at iterator().
    private void setValues(Set<String> valuesToSet) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = valuesToSet.iterator();
        while (iter.hasNext()) {
            String value = iter.next();
            sb.append(value);
            if (iter.hasNext()) {
                sb.append("; ");
            }
        }
        propertyValues = sb.toString();
    }
}
