// Stand-in for the maker's Bower repository-metadata library: a registry entry, a package name and where to get it.
package org.jalrenor.repomd.bower.rest;

import java.util.Objects;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class BowerPackageInfo implements Comparable<BowerPackageInfo> {
    public String name;
    public String url;
    /**
     * The newest version a local repository holds; null for registry entries.
     */
    public String version;

    /**
     * Orders by version, dotted numbers compared as numbers; no version sorts first.
     */
    @Override
    public int compareTo(BowerPackageInfo other) {
        if (version == null || other.version == null) {
            return version == null ? (other.version == null ? 0 : -1) : 1;
        }
        String[] mine = version.replaceFirst("^[=vV]+", "").split("[.-]");
        String[] theirs = other.version.replaceFirst("^[=vV]+", "").split("[.-]");
        for (int i = 0; i < Math.min(mine.length, theirs.length); i++) {
            int compared = mine[i].matches("\\d+") && theirs[i].matches("\\d+")
                    ? Long.compare(Long.parseLong(mine[i]), Long.parseLong(theirs[i]))
                    : mine[i].compareTo(theirs[i]);
            if (compared != 0) {
                return compared;
            }
        }
        return Integer.compare(mine.length, theirs.length);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BowerPackageInfo)) {
            return false;
        }
        BowerPackageInfo other = (BowerPackageInfo) o;
        return Objects.equals(name, other.name) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }
}
