// Stand-in for the server core's web UI: a table column of tooltip labels bound to a property of the row.
package org.talleto.common.wicket.component.table.columns;

import org.apache.wicket.extensions.markup.html.repeater.data.grid.ICellPopulator;
import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.markup.repeater.Item;
import org.apache.wicket.model.IModel;
import org.talleto.common.wicket.component.label.tooltip.TooltipLabel;

public class TooltipLabelColumn<T> extends PropertyColumn<T> {

    private final int maxLength;

    public TooltipLabelColumn(IModel<String> displayModel, String propertyExpression, int maxLength) {
        super(displayModel, propertyExpression, propertyExpression);
        this.maxLength = maxLength;
    }

    @Override
    public void populateItem(Item<ICellPopulator<T>> item, String componentId, IModel<T> rowModel) {
        item.add(new TooltipLabel(componentId, createLabelModel(rowModel), maxLength));
    }
}
