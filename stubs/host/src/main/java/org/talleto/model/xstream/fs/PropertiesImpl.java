// Stand-in for the server core: the properties of an item, as the core builds them.
package org.talleto.model.xstream.fs;

import org.talleto.md.Properties;

public class PropertiesImpl extends Properties {

    public PropertiesImpl() {
    }

    public PropertiesImpl(org.talleto.md.PropertiesInfo properties) {
        properties.keySet().forEach(key -> putAll(key, properties.get(key)));
    }
}
