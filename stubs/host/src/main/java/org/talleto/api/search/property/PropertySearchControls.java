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

    public PropertySearchControls() {
    }

    /**
     * A copy of the other's repositories, properties and limit.
     */
    public PropertySearchControls(PropertySearchControls other) {
        repoKeys.addAll(other.repoKeys);
        other.properties.forEach((key, values) -> properties.put(key, new ArrayList<>(values)));
        limitSearchResults = other.limitSearchResults;
    }

    public boolean isMapInitialized() {
        return properties != null;
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }

    public void removeAll(String key) {
        properties.remove(key);
    }

    public java.util.Set<String> keySet() {
        return properties.keySet();
    }

    /**
     * The values asked for the key.
     */
    public java.util.Set<String> get(String key) {
        java.util.Set<String> values = new java.util.LinkedHashSet<>();
        properties.getOrDefault(key, new ArrayList<>()).forEach(value -> values.add(value[0]));
        return values;
    }

    public boolean containsEntry(String key, String value) {
        return get(key).contains(value);
    }

    /**
     * Whether every value asked for is only wildcards (* and ?), which match anything.
     */
    public boolean isWildcardsOnly() {
        return properties.values().stream().flatMap(List::stream)
                .allMatch(value -> value[0] == null || value[0].replace("*", "").replace("?", "").trim().isEmpty());
    }

    /**
     * The search as text: "key:value" pairs, comma separated.
     */
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        properties.forEach((key, values) -> values.forEach(value -> sb.append(sb.length() == 0 ? "" : ", ")
                .append(key).append(':').append(value[0])));
        return sb.toString();
    }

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
