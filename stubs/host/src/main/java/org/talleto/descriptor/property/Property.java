// Stand-in for the server core: a property definition (its name).
package org.talleto.descriptor.property;

public class Property {

    private String name;

    public Property() {
    }

    public Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
