// Stand-in for the server core: a version unit found by a search.
package org.talleto.api.search.deployable;

public class VersionUnitSearchResult {

    private final VersionUnit versionUnit;

    public VersionUnitSearchResult(VersionUnit versionUnit) {
        this.versionUnit = versionUnit;
    }

    public VersionUnit getVersionUnit() {
        return versionUnit;
    }
}
