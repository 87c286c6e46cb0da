// Stand-in for the maker's configuration library: one change between two configurations (a field, its old and new value).
package org.jalrenor.common.config.diff;

public class DataDiff<T> {
    private final String fieldName;
    private final T oldValue;
    private final T newValue;

    public DataDiff(String fieldName, T oldValue, T newValue) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public T getOldValue() {
        return oldValue;
    }

    public T getNewValue() {
        return newValue;
    }
}
