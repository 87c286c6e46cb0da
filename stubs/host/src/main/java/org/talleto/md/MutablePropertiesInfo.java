// Stand-in for the server core: properties that can be changed.
package org.talleto.md;

import java.util.Set;

public interface MutablePropertiesInfo extends PropertiesInfo {

    /**
     * Removes a name with all its values; the values removed.
     */
    Set<String> removeAll(String key);
}
