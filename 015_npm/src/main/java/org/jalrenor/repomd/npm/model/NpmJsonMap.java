package org.jalrenor.repomd.npm.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A JSON object read and written as a map of its fields, in their order.
 */
public class NpmJsonMap<V> {

    private final Map<String, V> map = new LinkedHashMap<>();

    @JsonIgnore
    public Map<String, V> getMap() {
        return map;
    }

    @JsonAnySetter
    public void add(String key, V value) {
        map.put(key, value);
    }

    @JsonAnyGetter
    public Map<String, V> any() {
        return map;
    }
}
