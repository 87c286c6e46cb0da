// Stand-in for the server core's web UI: a table column of check boxes bound to a boolean property of the row,
// enabled per row.
package org.talleto.common.wicket.component.table.columns.checkbox;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class StyledCheckboxColumn<T> extends SelectAllCheckboxColumn<T> {

    public StyledCheckboxColumn(String title, String propertyExpression, String sortProperty) {
        super(title, propertyExpression, sortProperty);
    }

    @Override
    public void populateItem(Item<ICellPopulator<T>> item, String componentId, final IModel<T> rowModel) {
        org.apache.wicket.markup.html.form.FormComponent<Boolean> checkbox = newCheckBox("checkbox",
                new PropertyModel<>(rowModel, getPropertyExpression()), rowModel.getObject());
        checkbox.setEnabled(isEnabled(rowModel.getObject()));
        item.add(new CheckboxPanel(componentId).add(checkbox));
    }

    protected boolean isEnabled(T rowObject) {
        return true;
    }

    protected org.apache.wicket.markup.html.form.FormComponent newCheckBox(String id, IModel<Boolean> model,
            T rowObject) {
        return new CheckBox(id, model);
    }
}
