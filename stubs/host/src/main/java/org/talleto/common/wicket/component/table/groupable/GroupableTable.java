// Stand-in for the server core's web UI: a sorted, paged table whose rows are grouped (groups open or closed).
package org.talleto.common.wicket.component.table.groupable;

import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.data.table.IColumn;
import org.apache.wicket.markup.repeater.Item;
import org.talleto.common.wicket.component.table.SortableTable;
import org.talleto.common.wicket.component.table.groupable.provider.GroupableDataProvider;

public class GroupableTable<T> extends SortableTable<T> {

    public GroupableTable(String id, List<IColumn<T>> columns, GroupableDataProvider<T> dataProvider, int rowsPerPage) {
        super(id, columns, dataProvider, rowsPerPage);
    }

    public GroupableDataProvider<T> getGroupableDataProvider() {
        return (GroupableDataProvider<T>) getDataProvider();
    }

    public boolean isGroupExpanded(Item<T> groupRowItem) {
        return false;
    }
}
