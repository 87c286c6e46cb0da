/*
 * Model for the data section of a modulemd-defaults document: module name, default stream and
 * profiles sorted by key. fileContent keeps the document's YAML text; it is excluded from Jackson
 * binding and from equals and hashCode.
 */
package org.talleto.addon.yum.virtual.merge.modules;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Model class for modulemd-defaults YAML documents.
 */
@Data
public class YumModuleDefaults {
    private String module;
    private String stream;
    private SortedMap<String, String[]> profiles = new TreeMap<>();
    @JsonIgnore
    @EqualsAndHashCode.Exclude
    private String fileContent;

    @Override
    public String toString() {
        // Arrays.toString is used for the values because arrays otherwise print as identities.
        // Example: profiles {a=[x, y]} gives "profiles: {a=[x, y]}".
        StringBuilder sb = new StringBuilder("{");
        for(Map.Entry<String, String[]> entry: profiles.entrySet()) {
            sb.append(entry.getKey()).append("=").append(Arrays.toString(entry.getValue()));
            sb.append(", ");
        }
        if(!profiles.isEmpty()) {
            // Drops the trailing ", " after the last entry.
            sb.setLength(sb.length() - 2);
        }
        sb.append("}");
        return "module: " + module + ", stream: " + stream + ", profiles: " + sb.toString();
    }
}
