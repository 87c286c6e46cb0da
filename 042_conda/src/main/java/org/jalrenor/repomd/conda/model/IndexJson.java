// Stand-in for the maker's Conda repository-metadata library: a package's info/index.json, as read from the package.
package org.jalrenor.repomd.conda.model;

import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

public class IndexJson {

    private final Map<String, Object> fields = new TreeMap<>();

    @JsonAnySetter
    public void set(String name, Object value) {
        fields.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * The platform the package is built for (e.g. "linux"), null for noarch packages.
     */
    public String getPlatform() {
        return text("platform");
    }

    /**
     * The architecture the package is built for (e.g. "x86_64"), null for noarch packages.
     */
    public String getArch() {
        return text("arch");
    }

    public String getSubdir() {
        return text("subdir");
    }

    private String text(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }
}
