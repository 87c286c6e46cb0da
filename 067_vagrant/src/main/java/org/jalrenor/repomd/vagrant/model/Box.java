package org.jalrenor.repomd.vagrant.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * The metadata of a box as the Vagrant client reads it: its name and its versions, each with its providers.
 */
public class Box {

    private final String name;
    private final Map<String, BoxVersion> versions = new LinkedHashMap<>();

    public Box(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<BoxVersion> getVersions() {
        return new ArrayList<>(versions.values());
    }

    /**
     * The version of that number, added to the box when it has none yet.
     */
    public BoxVersion getOrCreateVersion(String version) {
        return versions.computeIfAbsent(version, BoxVersion::new);
    }

    @JsonIgnore
    public boolean isEmpty() {
        return versions.isEmpty();
    }
}
