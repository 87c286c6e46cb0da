// Stand-in for the server core's web UI: a check box's model that adds an item to a set when checked and removes it
// when unchecked.
package org.talleto.common.wicket.model;

import java.util.Set;

import org.apache.wicket.model.Model;

public class SelectedItemModel<T> extends Model<Boolean> {

    private final Set<T> selectedItems;
    private final T item;

    public SelectedItemModel(Set<T> selectedItems, T item) {
        this.selectedItems = selectedItems;
        this.item = item;
    }

    @Override
    public Boolean getObject() {
        return selectedItems.contains(item);
    }

    @Override
    public void setObject(Boolean selected) {
        if (Boolean.TRUE.equals(selected)) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
    }
}
