// Stand-in for the server core: a named set of property definitions (its name prefixes the keys of its properties).
package org.talleto.descriptor.property;

public class PropertySet implements java.io.Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private java.util.List<Property> properties = new java.util.ArrayList<>();

    public PropertySet() {
    }

    public PropertySet(String name, Property... properties) {
        this.name = name;
        this.properties.addAll(java.util.Arrays.asList(properties));
    }

    public java.util.List<Property> getProperties() {
        return properties;
    }

    public void setProperties(java.util.List<Property> properties) {
        this.properties = properties;
    }

    public boolean isPropertyExists(String propertyName) {
        return getProperty(propertyName) != null;
    }

    /**
     * The property of that name; null when the set has none.
     */
    public Property getProperty(String propertyName) {
        for (Property property : properties) {
            if (propertyName.equals(property.getName())) {
                return property;
            }
        }
        return null;
    }

    private boolean visible = true;

    /**
     * Shown (and edited) in the property sets' page; the built-in sets are not.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addProperty(Property property) {
        properties.add(property);
    }

    public Property removeProperty(String propertyName) {
        Property property = getProperty(propertyName);
        if (property != null) {
            properties.remove(property);
        }
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}
