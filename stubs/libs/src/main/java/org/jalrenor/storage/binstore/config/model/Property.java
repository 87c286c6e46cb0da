// Stand-in for the maker's binary-store library: a free-form provider property (<property name=".." value=".."/> in the binary-store configuration).
package org.jalrenor.storage.binstore.config.model;

import java.util.Objects;

public class Property {

    private final String name;
    private final String value;

    public Property(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Property && Objects.equals(name, ((Property) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
