// Stand-in for the server core: orders version strings the way Maven does (numbers numerically, qualifiers before
// the release: 1.0-alpha < 1.0-beta < 1.0-rc < 1.0-SNAPSHOT < 1.0 < 1.0-sp < 1.0.1).
package org.talleto.maven.versioning;

import org.apache.maven.artifact.versioning.ComparableVersion;

import java.util.Comparator;

public class MavenVersionComparator implements Comparator<String> {

    @Override
    public int compare(String v1, String v2) {
        return new ComparableVersion(v1).compareTo(new ComparableVersion(v2));
    }
}
