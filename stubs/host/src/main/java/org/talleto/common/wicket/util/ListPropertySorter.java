// Stand-in for the server core's web UI: sorts a list by the property a table column sorts on.
package org.talleto.common.wicket.util;

import java.util.Comparator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.util.lang.PropertyResolver;

public abstract class ListPropertySorter {

    /**
     * Sorts in place by the property of the sort parameter (nulls first); no parameter leaves the order as is.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> void sort(List<T> list, SortParam sortParam) {
        if (sortParam == null || sortParam.getProperty() == null) {
            return;
        }
        String property = sortParam.getProperty();
        Comparator<T> comparator = Comparator.nullsFirst((a, b) -> {
            Comparable left = (Comparable) PropertyResolver.getValue(property, a);
            Comparable right = (Comparable) PropertyResolver.getValue(property, b);
            if (left == null || right == null) {
                return left == null ? (right == null ? 0 : -1) : 1;
            }
            return left.compareTo(right);
        });
        list.sort(sortParam.isAscending() ? comparator : comparator.reversed());
    }
}
