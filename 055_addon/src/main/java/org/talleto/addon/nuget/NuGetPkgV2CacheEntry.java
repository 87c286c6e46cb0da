/*
 * Models one cached NuGet package version: its feed properties plus the set of repository paths
 * that hold it. Entries are ordered by lower-case id and then by NuGet version, both through
 * compareTo and through PACKAGE_ENTITY_COMPARATOR, so they can sit in sorted sets and be
 * range-searched by id. The repo path set is stored by reference and changed in place as paths are
 * added or removed.
 */
package org.talleto.addon.nuget;

import java.util.Comparator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.odata.NugetVersionComparator;
import org.talleto.repo.RepoPath;
import org.talleto.addon.nuget.search.feed.Properties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NuGetPkgV2CacheEntry implements Comparable<NuGetPkgV2CacheEntry> {
    private static Logger log = LoggerFactory.getLogger(NuGetPkgV2CacheEntry.class);

    /**
     * Gives the same order as compareTo; the debug guard keeps the argument array from being built
     * when debug logging is off.
     */
    public static final Comparator<NuGetPkgV2CacheEntry> PACKAGE_ENTITY_COMPARATOR =
            new Comparator<NuGetPkgV2CacheEntry>() {
                @Override
                public int compare(NuGetPkgV2CacheEntry o1, NuGetPkgV2CacheEntry o2) {
                    int result = compareLowerCaseIdAndVersion(o1.getLowerCaseId(),
                            o1.getVersion(), o2.getLowerCaseId(), o2.getVersion());
                    if (log.isDebugEnabled()) {
                        log.debug("Comparison between {} and {} returned value {} ",
                                new Object[]{o1, o2, result});
                    }
                    return result;
                }
            };

    private Set<RepoPath> repoPaths;
    private Properties props;

    NuGetPkgV2CacheEntry(Set<RepoPath> repoPaths, Properties props) {
        // Assigned before validation so the exception message can list the given paths through
        // repoPathsSetToString.
        this.repoPaths = repoPaths;
        if ((repoPaths == null) || repoPaths.isEmpty() ||
                (props == null) || StringUtils.isBlank(props.getId()) ||
                StringUtils.isBlank(props.getVersion())) {

            throw new IllegalArgumentException("NuGet package info is invalid for: " +
                    (repoPaths != null ? repoPathsSetToString() : "Null Repo Path"));
        }

        this.props = props;
    }

    public Properties getProperties() {
        return props;
    }

    public void setProperties(Properties props) {
        this.props = props;
    }

    public String getVersion() {
        return props.getVersion();
    }

    public String getId() {
        return props.getId();
    }

    public String getLowerCaseId() {
        return props.getLowerCaseId();
    }

    public String getDescription() {
        return props.getDescription();
    }

    public Set<RepoPath> getRepoPaths() {
        return repoPaths;
    }

    /**
     * Adds to the stored set itself, which is the caller's set passed to the constructor, so that
     * set must be mutable.
     */
    public void addRepoPath(Set<RepoPath> repoPath) {
        this.repoPaths.addAll(repoPath);
    }

    public void removeRepoPath(Set<RepoPath> repoPath) {
        this.repoPaths.removeAll(repoPath);
    }

    public String repoPathsSetToString() {
        StringBuilder paths = new StringBuilder();
        repoPaths.forEach(repoPath -> paths.append(repoPath.toPath()).append(" "));
        return paths.toString();
    }

    @Override
    public int compareTo(NuGetPkgV2CacheEntry o) {
        return compareLowerCaseIdAndVersion(getLowerCaseId(), getVersion(),
                o.getLowerCaseId(), o.getVersion());
    }

    /**
     * Equality and hashCode use getId and the version, while ordering uses getLowerCaseId.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof NuGetPkgV2CacheEntry)) return false;

        NuGetPkgV2CacheEntry entry = (NuGetPkgV2CacheEntry) o;

        String id = getId();
        if (id != null ? !id.equals(entry.getId()) : entry.getId() != null) return false;

        String version = getVersion();
        return (version != null ? version.equals(entry.getVersion()) : entry.getVersion() == null);
    }

    @Override
    public int hashCode() {
        int result = (getId() != null ? getId().hashCode() : 0);
        result = 31 * result + (getVersion() != null ? getVersion().hashCode() : 0);
        return result;
    }

    /**
     * Ids decide first; for equal ids a blank version sorts lowest. ver2 is checked before ver1,
     * so two blank versions give 1, not 0. Example: ("a","1.0","a","") returns 1, and
     * ("a","","a","1.0") returns -1.
     */
    public static int compareLowerCaseIdAndVersion(String id1, String ver1, String id2, String ver2) {
        int i = id1.compareTo(id2);

        if (i != 0) return i;
        if (StringUtils.isBlank(ver2)) return 1;
        if (StringUtils.isBlank(ver1)) return -1;
        // Identical version strings short-circuit to 0 without calling the NuGet comparator.
        if (StringUtils.equals(ver1, ver2)) return 0;

        return NugetVersionComparator.getComparator().compare(
                ver1, ver2
        );
    }

    @Override
    public String toString() {
        return props.getId()+":"+props.getVersion();
    }
}
