// Stand-in for the server core: the package type of a component (e.g. "maven"), written and read as its name.
package org.talleto.api.component;

import org.codehaus.jackson.annotate.JsonValue;

public class ComponentType {

    private final String type;

    public ComponentType(String type) {
        this.type = type;
    }

    @JsonValue
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return type;
    }
}
