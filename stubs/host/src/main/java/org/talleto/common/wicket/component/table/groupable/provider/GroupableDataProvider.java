// Stand-in for the server core's web UI: a sorted list of rows, grouped by one property.
package org.talleto.common.wicket.component.table.groupable.provider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.wicket.extensions.markup.html.repeater.util.SortParam;
import org.apache.wicket.extensions.markup.html.repeater.util.SortableDataProvider;
import org.apache.wicket.model.IModel;
import org.apache.wicket.util.lang.PropertyResolver;

public class GroupableDataProvider<T> extends SortableDataProvider<T> {

    private List<T> data;
    private final java.util.Map<String, org.apache.wicket.markup.html.form.IChoiceRenderer<?>> groupRenderers =
            new java.util.HashMap<>();
    private SortParam groupParam;

    public GroupableDataProvider(List<T> data) {
        this.data = data;
    }

    public SortParam getGroupParam() {
        return groupParam;
    }

    public void setGroupParam(SortParam groupParam) {
        this.groupParam = groupParam;
    }

    /**
     * The rows ordered by the group property, then by the sort property.
     */
    @Override
    public Iterator<? extends T> iterator(int first, int count) {
        List<T> sorted = new ArrayList<>(data);
        sortData(sorted, groupParam, getSort());
        return sorted.subList(first, Math.min(sorted.size(), first + count)).iterator();
    }

    /**
     * Orders the rows by the group property, then by the sort property.
     */
    protected void sortData(List<T> data, SortParam groupParam, SortParam sort) {
        Comparator<T> order = (a, b) -> 0;
        if (groupParam != null) {
            order = order.thenComparing(comparator(groupParam));
        }
        if (sort != null) {
            order = order.thenComparing(comparator(sort));
        }
        data.sort(order);
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    /**
     * How the group header of that property shows a row's value (a renderer of the row or of the property's value).
     */
    public void setGroupRenderer(String property, org.apache.wicket.markup.html.form.IChoiceRenderer<?> renderer) {
        groupRenderers.put(property, renderer);
    }

    public org.apache.wicket.markup.html.form.IChoiceRenderer<?> getGroupRenderer(String property) {
        return groupRenderers.get(property);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Comparator<T> comparator(SortParam param) {
        Comparator<T> comparator = (a, b) -> {
            Comparable va = (Comparable) PropertyResolver.getValue(param.getProperty(), a);
            Comparable vb = (Comparable) PropertyResolver.getValue(param.getProperty(), b);
            return va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : va.compareTo(vb);
        };
        return param.isAscending() ? comparator : comparator.reversed();
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public IModel<T> model(T object) {
        return new org.apache.wicket.model.AbstractReadOnlyModel<T>() {
            @Override
            public T getObject() {
                return object;
            }
        };
    }
}
