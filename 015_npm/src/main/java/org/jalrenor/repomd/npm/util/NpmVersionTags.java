/*
 * Immutable-by-accessor holder pairing an artifact path with its npm version and the set of dist
 * tags on it. It has no setters, and the set is stored as the reference passed in.
 */
package org.jalrenor.repomd.npm.util;

import java.util.Arrays;
import java.util.Set;

public class NpmVersionTags {
    private String path;
    private Set<String> distTagProps;
    private String npmVersion;

    public NpmVersionTags(Set<String> distTagProps, String npmVersion, String path) {
        this.distTagProps = distTagProps;
        this.npmVersion = npmVersion;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public Set<String> getTags() {
        return distTagProps;
    }

    public String getNpmVersion() {
        return npmVersion;
    }

    @Override
    public String toString() {
        return "NpmVersionTags{" +
                "path='" + path + '\'' +
                ", distTagProps=" + Arrays.toString(distTagProps.toArray()) +
                ", npmVersion='" + npmVersion + '\'' +
                '}';
    }
}
