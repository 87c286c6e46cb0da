// Stand-in for the maker's access library: a group as the access REST API writes it (JSON).
package org.jalrenor.access.rest.group;

import java.util.Map;

public class GroupResponse {

    private String name;
    private Map<String, String> customData;
    private String realmAttributes;

    public GroupResponse name(String name) {
        this.name = name;
        return this;
    }

    public GroupResponse customData(Map<String, String> customData) {
        this.customData = customData;
        return this;
    }

    public GroupResponse realmAttributes(String realmAttributes) {
        this.realmAttributes = realmAttributes;
        return this;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    public void setCustomData(Map<String, String> customData) {
        this.customData = customData;
    }

    public String getRealmAttributes() {
        return realmAttributes;
    }

    public void setRealmAttributes(String realmAttributes) {
        this.realmAttributes = realmAttributes;
    }
}
