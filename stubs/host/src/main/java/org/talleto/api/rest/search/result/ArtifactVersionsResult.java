// Stand-in for the server core: the versions of an artifact, newest first by the given version order.
package org.talleto.api.rest.search.result;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ArtifactVersionsResult {

    private final List<VersionEntry> results;

    public ArtifactVersionsResult(Set<VersionEntry> versions, Comparator<String> versionComparator) {
        results = new ArrayList<>(versions);
        results.sort((a, b) -> versionComparator.compare(b.getVersion(), a.getVersion()));
    }

    public List<VersionEntry> getResults() {
        return results;
    }
}
