// Stand-in for the maker's binary-store library: a provider's parameter (a child element of its <provider> in the binary-store configuration).
package org.jalrenor.storage.binstore.config.model;

public class Param {

    private final String name;
    private String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
