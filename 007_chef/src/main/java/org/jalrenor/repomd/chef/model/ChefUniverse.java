/*
 * Holds the whole set of cookbooks, each mapped to its versions and their download summaries. The
 * outer map is keyed by cookbook name compared without case; each inner map is ordered by
 * ChefVersionComparator. JSON is mapped through the any-getter and any-setter, so each cookbook
 * name appears as a top-level property whose value is its version map. deepEquals compares full
 * contents, because the plain equals of a summary looks only at the version.
 */
package org.jalrenor.repomd.chef.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.annotation.Nonnull;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.jalrenor.repomd.chef.util.ChefVersionComparator;

public class ChefUniverse {

    public static final ChefVersionComparator VERSION_COMPARATOR = new ChefVersionComparator();

    /**
     * Names are compared without case, so "Apache" and "apache" share one entry, and a later put
     * replaces the earlier map.
     */
    private TreeMap<String, TreeMap<String, CookbookVersionSummary>> allCoookbooks =
        Maps.newTreeMap((String::compareToIgnoreCase));

    @JsonAnyGetter
    public TreeMap<String, TreeMap<String, CookbookVersionSummary>> getAllCoookbooks() {
        return allCoookbooks;
    }

    /**
     * Jackson calls this once for each top-level property. The given versions are copied into a
     * new version-sorted map, which replaces any existing entry for that name instead of merging
     * with it.
     */
    @JsonAnySetter
    public void addAllCookbookSummaries(String cookbookName, Map<String, CookbookVersionSummary> allSummaries) {
        TreeMap<String, CookbookVersionSummary> allSummariesSortedByVersion = Maps.newTreeMap(VERSION_COMPARATOR);
        allSummariesSortedByVersion.putAll(allSummaries);
        allCoookbooks.put(cookbookName, allSummariesSortedByVersion);
    }

    /**
     * The version map is created on first use. A summary whose version is already present replaces
     * the old one.
     */
    public void addCookbookVersionSummary(@Nonnull String cookbookname, @Nonnull CookbookVersionSummary summary) {
        TreeMap<String, CookbookVersionSummary> cookbookVersions =
            allCoookbooks.computeIfAbsent(
            cookbookname, new Function<String, TreeMap<String, CookbookVersionSummary>>() {
                @Override
                public TreeMap<String, CookbookVersionSummary> apply(String k) {
                    return Maps.newTreeMap(VERSION_COMPARATOR);
                }
            }
        );
        cookbookVersions.put(summary.getVersion(), summary);
    }

    /**
     * The map is stored as given, so its own ordering is kept and it is not re-sorted by
     * VERSION_COMPARATOR.
     */
    public void setCookbook(String cookbookName, TreeMap<String, CookbookVersionSummary> versionSummary) {
        allCoookbooks.put(cookbookName, versionSummary);
    }

    public boolean deepEquals(ChefUniverse other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        if (allCoookbooks != null) {
            // Map equality here only checks names and versions, since summaries compare by
            // version. The loop below then checks each summary in full.
            boolean equalKeys = allCoookbooks.equals(other.getAllCoookbooks());
            if (equalKeys) {
                for (Map.Entry<String, TreeMap<String, CookbookVersionSummary>> current : allCoookbooks.entrySet()) {
                    String cookbookName = current.getKey();
                    TreeMap<String, CookbookVersionSummary> versions = current.getValue();
                    final TreeMap<String, CookbookVersionSummary> otherVersions = other
                        .getAllCoookbooks()
                        .get(cookbookName);
                    for (Map.Entry<String, CookbookVersionSummary> currentVersion : versions.entrySet()) {
                        final CookbookVersionSummary version = currentVersion.getValue();
                        // otherVersion is non-null here, because the maps were equal, so the two
                        // maps hold the same versions.
                        final CookbookVersionSummary otherVersion = otherVersions.get(currentVersion.getKey());
                        if (!version.deepEquals(otherVersion)) {
                            return false;
                        }
                    }
                }
            }
            return equalKeys;
        } else {
            return other.getAllCoookbooks() == null;
        }
    }

    /**
     * Reading uses the custom deserializer; the property order fixes how a summary is written.
     */
    @JsonDeserialize(using = CookbookVersionSummaryDeserializer.class)
    @JsonPropertyOrder({"locationType", "locationPath", "downloadUrl", "dependencies"})
    public static class CookbookVersionSummary {
        // Name and version are excluded from the JSON, because the enclosing maps already key by
        // them.
        @JsonIgnore
        private String name;
        @JsonIgnore
        private String version;
        private String downloadUrl;
        private String locationType;
        private String locationPath;
        private List<DependencyVersion> dependencies = Lists.newLinkedList();

        // Strings that DependencyVersion cannot parse, which yield null, are dropped without
        // error.
        public void addDependency(String dep) {
            DependencyVersion version = DependencyVersion.parseFromPropertyValue(dep);
            if (version != null) {
                dependencies.add(version);
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        //always reported as "opscode", the stored location type is not used here
        public
        @JsonProperty("location_type")
        String getLocationType() {
            return "opscode";
        }

        // The stored value is never returned by the getter above; it is used only by deepEquals.
        public void setLocationType(String locationType) {
            this.locationType = locationType;
        }

        public
        @JsonProperty("location_path")
        String getLocationPath() {
            return locationPath;
        }

        public void setLocationPath(String locationPath) {
            this.locationPath = locationPath;
        }

        public
        @JsonProperty("download_url")
        String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public String getVersion() {
            return version;
        }

        // A new map is built on each call, in dependency insertion order. If two dependencies
        // share a key, the later value wins.
        public Map<String, String> getDependencies() {
            Map<String, String> map = Maps.newLinkedHashMap();
            for (DependencyVersion dep : dependencies) {
                map.put(dep.getKey(), dep.getValue());
            }
            return map;
        }

        // For example, (">=", "1.0") gives ">= 1.0".
        private String formatVersion(String operand, String number) {
            return String.format("%s %s", operand, number);
        }

        // Equality and hash use the version only, so summaries of two different cookbooks with the
        // same version are equal.
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            CookbookVersionSummary that = (CookbookVersionSummary) o;

            return version != null ? version.equals(that.version) : that.version == null;
        }

        @Override
        public int hashCode() {
            return version != null ? version.hashCode() : 0;
        }

        // This adds name, stored location type and dependencies to the version check. Download URL
        // and location path are not compared. A null other fails in equals before any field is
        // read.
        public boolean deepEquals(CookbookVersionSummary other) {
            return equals(other) && (name != null ? name.equals(other.getName()) : other.getName() == null)
                && (locationType != null ? locationType.equals(other.locationType) : other.locationType == null)
                && getDependencies().equals(other.getDependencies());
        }
    }

}
