// Stand-in for the server core's web UI: a table column showing a property of the row (its text as given; this UI
// has one language).
package org.talleto.common.wicket.component.table.columns;

import org.apache.wicket.extensions.markup.html.repeater.data.table.PropertyColumn;
import org.apache.wicket.model.IModel;

public class LocalizedLabelColumn<T> extends PropertyColumn<T> {

    public LocalizedLabelColumn(IModel<String> displayModel, String sortProperty, String propertyExpression) {
        super(displayModel, sortProperty, propertyExpression);
    }
}
