// Stand-in for the server core's web UI: a column whose property the rows may be grouped by.
package org.talleto.common.wicket.component.table.groupable.column;

import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.model.IModel;

public class GroupableColumn<T> extends PropertyColumn<T> {

    public GroupableColumn(IModel<String> displayModel, String sortProperty, String propertyExpression) {
        super(displayModel, sortProperty, propertyExpression);
    }
}
