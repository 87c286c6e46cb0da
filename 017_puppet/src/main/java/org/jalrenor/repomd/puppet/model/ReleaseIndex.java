/*
 * Groups the IndexedRelease entries of one module with its latest version. The setters for
 * latestVersion and releases reject null with a NullPointerException that carries a message.
 * moduleName has no such check, and each getter returns null until its field is set.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class ReleaseIndex {
    private String moduleName;
    private String latestVersion;
    private List<IndexedRelease> releases;

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(@Nonnull String latestVersion) {
        this.latestVersion = Objects.requireNonNull(latestVersion, "latest version is required");
    }

    public List<IndexedRelease> getReleases() {
        return releases;
    }

    public void setReleases(@Nonnull List<IndexedRelease> releases) {
        this.releases = Objects.requireNonNull(releases, "releases is required");
    }
}
