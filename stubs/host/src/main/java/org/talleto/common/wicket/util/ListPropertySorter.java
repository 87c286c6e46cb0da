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

    /**
     * Sorts in place by the group parameter, then by the sort parameter, each in the ordering the strategy makes for
     * it; no parameter leaves the order as is.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> void sort(List<T> list, DefaultListSorterOrderingStrategy strategy, SortParam groupParam,
            SortParam sortParam) {
        com.google.common.collect.Ordering ordering = null;
        for (SortParam param : new SortParam[]{groupParam, sortParam}) {
            if (param != null && param.getProperty() != null) {
                com.google.common.collect.Ordering next = strategy.createOrdering(param);
                ordering = ordering == null ? next : ordering.compound(next);
            }
        }
        if (ordering != null) {
            list.sort(ordering);
        }
    }
}
