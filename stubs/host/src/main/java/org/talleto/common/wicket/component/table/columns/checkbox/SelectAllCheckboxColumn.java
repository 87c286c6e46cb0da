// Stand-in for the server core's web UI: a table column of check boxes bound to a boolean property of the row.
package org.talleto.common.wicket.component.table.columns.checkbox;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class SelectAllCheckboxColumn<T> extends PropertyColumn<T> {

    public SelectAllCheckboxColumn(String title, String propertyExpression, String sortProperty) {
        super(Model.of(title), sortProperty, propertyExpression);
    }

    @Override
    public void populateItem(Item<ICellPopulator<T>> item, String componentId, final IModel<T> rowModel) {
        CheckBox checkbox = new CheckBox("checkbox", new PropertyModel<>(rowModel, getPropertyExpression()));
        checkbox.add(new AjaxFormComponentUpdatingBehavior("onclick") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                SelectAllCheckboxColumn.this.onUpdate(getFormComponent(), rowModel.getObject(),
                        Boolean.TRUE.equals(getFormComponent().getConvertedInput()), target);
            }
        });
        item.add(new CheckboxPanel(componentId).add(checkbox));
    }

    protected void onUpdate(FormComponent checkbox, T rowObject, boolean value, AjaxRequestTarget target) {
    }

    /**
     * After all rows were selected or unselected at once.
     */
    protected void onSelectAllUpdate(AjaxRequestTarget target) {
    }

    /**
     * The cell that holds the check box.
     */
    public static class CheckboxPanel extends Panel {
        public CheckboxPanel(String id) {
            super(id);
        }
    }
}
