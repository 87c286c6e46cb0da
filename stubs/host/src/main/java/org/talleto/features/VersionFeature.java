// Stand-in for the server core: a feature another server's version offers (e.g. SYNC_PROPERTIES).
package org.talleto.features;

public class VersionFeature {

    private String name;

    public VersionFeature() {
    }

    public VersionFeature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
