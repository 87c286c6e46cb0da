// Stand-in for the server core's web UI: a toolbar of a table that is one row with one cell over all the columns.
package org.talleto.common.wicket.component.table.toolbar;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.extensions.markup.html.repeater.data.table.AbstractToolbar;
import org.apache.wicket.extensions.markup.html.repeater.data.table.DataTable;
import org.apache.wicket.markup.html.WebMarkupContainer;

public class BaseRowToolbar extends AbstractToolbar {

    private final WebMarkupContainer cellItem;

    public BaseRowToolbar(DataTable<?> table) {
        super(table);
        cellItem = new WebMarkupContainer("cell");
        cellItem.add(new AttributeModifier("colspan", String.valueOf(table.getColumns().size())));
        add(cellItem);
    }

    public WebMarkupContainer getCellItem() {
        return cellItem;
    }
}
