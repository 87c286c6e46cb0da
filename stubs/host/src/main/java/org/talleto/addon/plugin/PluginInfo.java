// Stand-in for the server core: what a user plugin tells of one of its executions, staging or promotions.
package org.talleto.addon.plugin;

import java.util.Map;

public class PluginInfo {

    private final String name;
    private final Map<String, Object> params;

    public PluginInfo(String name, Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
