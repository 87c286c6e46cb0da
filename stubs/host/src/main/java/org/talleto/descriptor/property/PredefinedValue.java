// Stand-in for the server core: a value a property offers to choose, and whether it is chosen by default.
package org.talleto.descriptor.property;

import java.io.Serializable;
import java.util.Objects;

public class PredefinedValue implements Serializable {

    private String value;
    private boolean defaultValue;

    public PredefinedValue() {
    }

    public PredefinedValue(String value, boolean defaultValue) {
        this.value = value;
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public boolean isDefaultValue() {
        return defaultValue;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PredefinedValue && Objects.equals(value, ((PredefinedValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
