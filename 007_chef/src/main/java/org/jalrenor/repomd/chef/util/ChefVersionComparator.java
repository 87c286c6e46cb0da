/*
 * Orders Chef version strings by parsing each one into a Maven DefaultArtifactVersion and passing
 * the pair to the versions plugin's "numeric" comparator.
 */
package org.jalrenor.repomd.chef.util;

import java.util.Comparator;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.codehaus.mojo.versions.ordering.VersionComparator;
import org.codehaus.mojo.versions.ordering.VersionComparators;

public class ChefVersionComparator implements Comparator<String> {
    private final VersionComparator comparator;

    public ChefVersionComparator() {
        // The comparator is looked up once here and reused by every compare call.
        comparator = VersionComparators.getVersionComparator("numeric");
    }

    public int compare(final String v1, final String v2) {
        DefaultArtifactVersion version1 = new DefaultArtifactVersion(v1);
        DefaultArtifactVersion version2 = new DefaultArtifactVersion(v2);
        return comparator.compare(version1, version2);
    }
}
