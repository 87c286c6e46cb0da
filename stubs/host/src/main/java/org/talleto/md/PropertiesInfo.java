// Stand-in for the server core: the properties of an item, read-only: a name with one or more values.
package org.talleto.md;

import java.util.Map;
import java.util.Set;

public interface PropertiesInfo {

    Set<String> get(String key);

    /**
     * Each name with each of its values.
     */
    Set<Map.Entry<String, String>> entries();

    boolean isEmpty();
}
