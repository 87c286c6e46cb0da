// Stand-in for the server core: the properties of an item, a name with one or more values.
package org.talleto.md;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class Properties implements MutablePropertiesInfo {

    private final Map<String, Set<String>> map = new LinkedHashMap<>();

    public Properties() {
    }

    public Properties(Properties other) {
        other.map.forEach((k, v) -> map.put(k, new LinkedHashSet<>(v)));
    }

    public boolean put(String key, String value) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(value);
    }

    public void putAll(String key, Collection<String> values) {
        values.forEach(v -> put(key, v));
    }

    public void putAll(String key, String... values) {
        putAll(key, java.util.Arrays.asList(values));
    }

    /**
     * Adds each name with its one value.
     */
    public void putAll(Map<String, String> values) {
        values.forEach(this::put);
    }

    /**
     * Adds each name of the other properties with its values.
     */
    public void putAll(Properties other) {
        other.map.forEach(this::putAll);
    }

    /**
     * Adds each name with its values.
     */
    public void putAll(com.google.common.collect.Multimap<String, String> values) {
        values.forEach(this::put);
    }

    public void clear() {
        map.clear();
    }

    /**
     * The names, once for each of their values.
     */
    public java.util.List<String> keys() {
        java.util.List<String> keys = new java.util.ArrayList<>();
        map.forEach((key, values) -> values.forEach(value -> keys.add(key)));
        return keys;
    }

    @Override
    public Set<Map.Entry<String, String>> entries() {
        Set<Map.Entry<String, String>> entries = new LinkedHashSet<>();
        map.forEach((key, values) -> values.forEach(value -> entries.add(Map.entry(key, value))));
        return entries;
    }

    @Override
    public Set<String> get(String key) {
        Set<String> values = map.get(key);
        return values == null ? new LinkedHashSet<>() : values;
    }

    @Nullable
    public String getFirst(String key) {
        Set<String> values = map.get(key);
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    public boolean containsKey(String key) {
        return map.containsKey(key);
    }

    @Override
    public Set<String> removeAll(String key) {
        Set<String> removed = map.remove(key);
        return removed == null ? new LinkedHashSet<>() : removed;
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    public Map<String, Set<String>> asMap() {
        return map;
    }

    public int size() {
        return map.values().stream().mapToInt(Set::size).sum();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * How these properties answer a query of properties: CONFLICT when they have a name of the query with none of its
     * values, else NO_MATCH when they lack a name of the query, else MATCH.
     */
    public MatchResult matchQuery(Properties query) {
        MatchResult result = MatchResult.MATCH;
        for (Map.Entry<String, Set<String>> queried : query.map.entrySet()) {
            Set<String> values = map.get(queried.getKey());
            if (values == null) {
                result = MatchResult.NO_MATCH;
            } else if (java.util.Collections.disjoint(values, queried.getValue())) {
                return MatchResult.CONFLICT;
            }
        }
        return result;
    }

    public enum MatchResult {
        MATCH, NO_MATCH, CONFLICT
    }

    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * Gives the key these values instead of those it had (returned).
     */
    public Set<String> replaceValues(String key, Iterable<? extends String> values) {
        Set<String> old = removeAll(key);
        values.forEach(value -> put(key, value));
        return old;
    }
}
