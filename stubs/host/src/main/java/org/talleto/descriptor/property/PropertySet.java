// Stand-in for the server core: a named set of property definitions (its name prefixes the keys of its properties).
package org.talleto.descriptor.property;

public class PropertySet {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
