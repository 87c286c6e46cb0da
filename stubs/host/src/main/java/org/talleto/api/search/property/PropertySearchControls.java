// Stand-in for the server core: what a property search asks for: the repositories (all when none), the properties
// (key and value; a null value is any value, a fuzzy value a pattern with * and ?), and whether the results are limited.
package org.talleto.api.search.property;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertySearchControls {

    /**
     * At most this many results when limited.
     */
    public static final int MAX_RESULTS = 500;

    private final List<String> repoKeys = new ArrayList<>();
    private final Map<String, List<String[]>> properties = new LinkedHashMap<>();
    private boolean limitSearchResults = true;

    public void setLimitSearchResults(boolean limitSearchResults) {
        this.limitSearchResults = limitSearchResults;
    }

    public boolean isLimitSearchResults() {
        return limitSearchResults;
    }

    public void addRepoToSearch(String repoKey) {
        repoKeys.add(repoKey);
    }

    public List<String> getSelectedRepoForSearch() {
        return repoKeys;
    }

    /**
     * @param fuzzy the value is a pattern
     */
    public void put(String key, String value, boolean fuzzy) {
        properties.computeIfAbsent(key, k -> new ArrayList<>()).add(new String[]{value, String.valueOf(fuzzy)});
    }

    /**
     * Each key with its values, each value with "true" when it is a pattern.
     */
    public Map<String, List<String[]>> getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PropertySearchControls{repos=").append(repoKeys).append(", properties={");
        properties.forEach((key, values) -> values.forEach(value -> sb.append(key).append('=').append(value[0])
                .append(Boolean.parseBoolean(value[1]) ? " (pattern) " : " ")));
        return sb.append("}}").toString();
    }
}
