/*
 * Holds a Go project's name, version and dependency list, and reports whether the record is
 * usable.
 */
package org.jalrenor.repomd.go.model;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GoMetadata {

    private String projectName;
    private String version;
    private List<String> dependencies;

    public GoMetadata(String projectName, String version, List<String> dependencies) {
        this.projectName = projectName;
        this.version = version;
        this.dependencies = dependencies;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getVersion() {
        return version;
    }

    public List<String> getDependencies() {
        return dependencies;
    }

    /**
     * Null-safe check: both name and version must contain non-whitespace text; the dependency list
     * is not consulted and may be null or empty.
     */
    public boolean isVallid() {
        return StringUtils.isNotBlank(projectName) && StringUtils.isNotBlank(version);
    }
}
