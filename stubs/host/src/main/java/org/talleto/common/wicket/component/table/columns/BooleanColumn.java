// Stand-in for the server core's web UI: a table column that shows a boolean property of the row as a mark.
package org.talleto.common.wicket.component.table.columns;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.talleto.common.wicket.behavior.CssClass;

public class BooleanColumn<T> extends PropertyColumn<T> {

    public BooleanColumn(String title, String propertyExpression) {
        this(Model.of(title), propertyExpression);
    }

    public BooleanColumn(IModel<String> title, String propertyExpression) {
        super(title, propertyExpression, propertyExpression);
    }

    @Override
    public void populateItem(Item<ICellPopulator<T>> item, String componentId, IModel<T> rowModel) {
        item.add(new Label(componentId, ""));
        item.add(new CssClass("BooleanColumn"));
        item.add(new CssClass(String.valueOf(Boolean.TRUE.equals(createLabelModel(rowModel).getObject()))));
    }
}
