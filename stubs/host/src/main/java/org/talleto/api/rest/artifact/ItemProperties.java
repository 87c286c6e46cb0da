// Stand-in for the server core: an item's properties as the REST API describes them.
package org.talleto.api.rest.artifact;

import java.util.Map;

public class ItemProperties {
    public String uri;
    public Map<String, String[]> properties;
}
