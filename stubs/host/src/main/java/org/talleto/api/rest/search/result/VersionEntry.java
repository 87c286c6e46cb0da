// Stand-in for the server core: a version found by a versions search, and whether it is an integration version.
package org.talleto.api.rest.search.result;

import java.util.Objects;

public class VersionEntry {

    private String version;
    private boolean integration;

    public VersionEntry() {
    }

    public VersionEntry(String version, boolean integration) {
        this.version = version;
        this.integration = integration;
    }

    public String getVersion() {
        return version;
    }

    public boolean isIntegration() {
        return integration;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VersionEntry && Objects.equals(version, ((VersionEntry) o).version)
                && integration == ((VersionEntry) o).integration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, integration);
    }

    @Override
    public String toString() {
        return version + (integration ? " (integration)" : "");
    }
}
