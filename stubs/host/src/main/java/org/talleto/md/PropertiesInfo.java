// Stand-in for the server core: the properties of an item, read only.
package org.talleto.md;

import java.util.Set;

public interface PropertiesInfo {

    Set<String> keySet();

    Set<String> get(String key);
}
