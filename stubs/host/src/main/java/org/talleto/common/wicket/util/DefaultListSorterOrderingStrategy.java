// Stand-in for the server core's web UI: the ordering of a list by the property a table column sorts on (nulls first).
package org.talleto.common.wicket.util;

import java.io.Serializable;

import com.google.common.collect.Ordering;
import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.util.lang.PropertyResolver;

public class DefaultListSorterOrderingStrategy implements Serializable {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Ordering createOrdering(SortParam sortParam) {
        String property = sortParam.getProperty();
        Ordering ordering = Ordering.natural().nullsFirst().onResultOf(
                input -> (Comparable) PropertyResolver.getValue(property, input));
        return sortParam.isAscending() ? ordering : ordering.reverse();
    }
}
