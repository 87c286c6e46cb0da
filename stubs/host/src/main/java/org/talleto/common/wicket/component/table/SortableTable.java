// Stand-in for the server core's web UI: a paged table sorted by its column headers.
package org.talleto.common.wicket.component.table;

import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.table.DefaultDataTable;
import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.extensions.markup.html.repeater.data.table.ISortableDataProvider;

public class SortableTable<T> extends DefaultDataTable<T> {

    public SortableTable(String id, List<IColumn<T>> columns, ISortableDataProvider<T> dataProvider, int rowsPerPage) {
        super(id, columns, dataProvider, rowsPerPage);
        setOutputMarkupId(true);
    }

    @SuppressWarnings("unchecked")
    public ISortableDataProvider<T> getSortableDataProvider() {
        return (ISortableDataProvider<T>) getDataProvider();
    }
}
