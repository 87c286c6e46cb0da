package org.jalrenor.repomd.cran.model;

/**
 * The key of a PACKAGES entry: the package name and its Path field (null for packages in the index's own
 * directory).
 */
public class CranMetadataKey {
    private final String name;
    private final String path;

    public CranMetadataKey(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
