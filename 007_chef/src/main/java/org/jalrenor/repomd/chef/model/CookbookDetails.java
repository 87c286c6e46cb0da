/*
 * Holds a cookbook's details for JSON exchange through Jackson, mapping snake_case names onto
 * fields and keeping unrecognised keys in `other` so they are written back out. Versions live in a
 * map from version string to version URL, kept in descending order by the Chef version comparator,
 * so the first entry is the latest and `latest_version` is derived from it rather than stored.
 * Name, description, maintainer, category and external URL keep their first non-null value, and a
 * conflicting later value is only logged. Download counts go through a lazily created `Metrics`.
 * `equals` and `hashCode` use four identity fields, while `deepEquals` compares the rest of the
 * state.
 */
package org.jalrenor.repomd.chef.model;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jalrenor.repomd.chef.util.ChefUtils;
import org.jalrenor.repomd.chef.util.CookbookDateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ALWAYS makes Jackson write null properties too; only `getReplacement` overrides this.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class CookbookDetails {

    private static final Logger log = LoggerFactory.getLogger(CookbookDetails.class);

    private String name;
    private String description;
    private String maintainer;
    private String category;
    private String externalUrl;
    private String sourceUrl;
    private String issuesUrl;
    private String averageRating;
    private Instant createdAt;
    private Instant updatedAt;
    private boolean deprecated;
    private String replacement;
    private boolean upForAdoption;

    /**
     * The reversed comparator sorts versions newest first, so `firstEntry` and `firstKey` give the
     * latest version; a second URL that resolves to the same version key replaces the first.
     */
    private TreeMap<String, String> semVersionsForUrls = Maps.newTreeMap(ChefUtils.CHEF_VERSION_COMPARATOR.reversed());
    private Metrics metrics;

    /**
     * Catch-all for JSON keys with no matching setter, filled by `addOther` and emitted again by
     * `getOther`.
     */
    private Map<String, Object> other = new HashMap<>();

    public CookbookDetails(String name) {
        this.name = name;
    }

    public CookbookDetails() {
    }

    @JsonAnySetter
    public void addOther(String key, Object value) {
        // "latest_version" is computed from the known versions, so it is ignored here.
        if (!key.equals("latest_version")) {
            // Any other unknown key is kept so that it round-trips through the `@JsonAnyGetter`
            // below.
            this.other.put(key, value);
        }
    }

    @JsonAnyGetter
    public Map<String, Object> getOther() {
        return other;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Sets the name only while it is unset or when the same value is passed again; see
        // `ensureNoOverwrites` for the exact rule.
        if (ensureNoOverwrites(this.name, name, "name")) {
            this.name = name;
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (ensureNoOverwrites(this.description, description, "description")) {
            this.description = description;
        }
    }

    public String getMaintainer() {
        return maintainer;
    }

    public void setMaintainer(String maintainer) {
        if (ensureNoOverwrites(this.maintainer, maintainer, "maintainer")) {
            this.maintainer = maintainer;
        }
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        if (ensureNoOverwrites(this.category, category, "category")) {
            this.category = category;
        }
    }

    @JsonProperty("latest_version")
    public String getLatestVersionUrl() {
        // Returns the URL of the highest version, or null when no versions are known; unlike
        // `getLatestVersion` it does not throw on an empty map.
        Map.Entry<String, String> firstEntry = semVersionsForUrls.firstEntry();
        return firstEntry != null ? firstEntry.getValue() : null;
    }

    @JsonProperty("external_url")
    public String getExternalUrl() {
        return externalUrl;
    }

    public void setExternalUrl(String externalUrl) {
        if (ensureNoOverwrites(this.externalUrl, externalUrl, "externalUrl")) {
            this.externalUrl = externalUrl;
        }
    }

    @JsonProperty("average_rating")
    public String getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(String averageRating) {
        this.averageRating = averageRating;
    }

    @JsonProperty("created_at")
    public String getCreatedAt() {
        // Dates are held as `Instant` and turned into text by `CookbookDateUtils` only on output,
        // so a missing date stays null in the JSON.
        return (createdAt != null) ? CookbookDateUtils.format(createdAt) : null;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = CookbookDateUtils.parse(createdAt);
    }

    /**
     * Kept out of Jackson so that only the String setter binds `created_at`; code that already has
     * an `Instant` uses this to skip parsing.
     */
    @JsonIgnore
    public void setCreatedAtFromInstant(Instant createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty("updated_at")
    public String getUpdatedAt() {
        return (updatedAt != null) ? CookbookDateUtils.format(updatedAt) : null;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = CookbookDateUtils.parse(updatedAt);
    }

    @JsonIgnore
    public void setUpdatedAtFromInstant(Instant updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        // Deprecation is sticky: passing false never clears a flag that is already true.
        if (deprecated) {
            this.deprecated = true;
        }
    }

    /**
     * Overrides the class-wide ALWAYS rule, so `replacement` is left out of the JSON when it is
     * null.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getReplacement() {
        return replacement;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    @JsonProperty("issues_url")
    public String getIssuesUrl() {
        return issuesUrl;
    }

    public void setIssuesUrl(String issuesUrl) {
        this.issuesUrl = issuesUrl;
    }

    @JsonProperty("source_url")
    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    @JsonProperty("up_for_adoption")
    public boolean isUpForAdoption() {
        return upForAdoption;
    }

    public void setUpForAdoption(boolean upForAdoption) {
        this.upForAdoption = upForAdoption;
    }

    @JsonProperty("versions")
    public Set<String> getVersionsUrl() {
        // Builds a new unordered set of the URLs on each call, so version order is lost and
        // changes to the result do not reach the map.
        return Sets.newHashSet(semVersionsForUrls.values());
    }

    @JsonProperty("versions")
    public void setVersionsUrl(Collection<String> versionsUrl) {
        // Clears first so that a deserialized `versions` list replaces the known versions instead
        // of adding to them; each URL is then keyed by the version parsed from it.
        semVersionsForUrls.clear();
        versionsUrl.forEach(this::addVersionUrl);
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Returns true when no value is set yet or the new value equals the current one. Otherwise it
     * logs at trace level and the caller keeps the old value, so a null can never clear a value
     * once set.
     */
    private boolean ensureNoOverwrites(Object existingValue, Object value, String attributeName) {
        boolean noOverwrites = true;
        if (existingValue != null && !existingValue.equals(value)) {
            noOverwrites = false;
            log.trace("Attribute {} is already defined and tried to be overwritten with {}", attributeName, value);
        }
        return noOverwrites;
    }

    @JsonIgnore
    public void addVersion(String versionUrl, String version, long nbDownloads) {
        // Records the URL under its version, then stores that version's download count in the
        // metrics, creating them if needed.
        semVersionsForUrls.put(version, versionUrl);
        getMetrics().addVersionDownloads(version, nbDownloads);
    }

    public void addVersionUrl(String versionUrl) {
        String semVersion = extractSemVersion(versionUrl);
        semVersionsForUrls.put(semVersion, versionUrl);
    }

    @JsonIgnore
    public String getLatestVersion() {
        // `TreeMap.firstKey` throws `NoSuchElementException` when no version has been added, so
        // callers need at least one version.
        return semVersionsForUrls.firstKey();
    }

    /**
     * Takes the text after the last "/versions/" and turns underscores into dots. For example,
     * "/cookbooks/foo/versions/1_2_3" gives "1.2.3". It returns null when the marker is absent.
     */
    private String extractSemVersion(String url) {
        String version;
        String cookbookVersionBaseUrl = "/versions/";
        version = null;
        int beginIndex = url.lastIndexOf(cookbookVersionBaseUrl);
        if (beginIndex >= 0) {
            version = url.substring(beginIndex + cookbookVersionBaseUrl.length());
            version = version.replace('_', '.');
        }
        return version;
    }

    /**
     * Only compares name, description, maintainer and category.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CookbookDetails that = (CookbookDetails) o;

        // `name` is dereferenced directly, so both `equals` and `hashCode` require a non-null
        // name.
        if (!name.equals(that.name)) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (maintainer != null ? !maintainer.equals(that.maintainer) : that.maintainer != null) return false;
        return category != null ? category.equals(that.category) : that.category == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that `equals` compares, with 31 as the multiplier and 0
        // for nulls, so the two stay consistent.
        int result = name.hashCode();
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (maintainer != null ? maintainer.hashCode() : 0);
        result = 31 * result + (category != null ? category.hashCode() : 0);
        return result;
    }

    public boolean deepEquals(CookbookDetails otherDetails) {
        // Extends `equals` with the formatted dates, the three URLs, deprecation, replacement, the
        // metrics' download map, the set of version URLs and the `other` map. Average rating and
        // adoption status take no part in it.
        return equals(otherDetails) && (getCreatedAt() != null ? getCreatedAt().equals(otherDetails.getCreatedAt()) :
                otherDetails.getCreatedAt() == null) && (getUpdatedAt() != null ? getUpdatedAt().equals(otherDetails.getUpdatedAt()) :
                otherDetails.getUpdatedAt() == null) && (externalUrl != null ? externalUrl.equals(otherDetails.getExternalUrl()) :
                otherDetails.getExternalUrl() == null) && (sourceUrl != null ? sourceUrl.equals(otherDetails.getSourceUrl()) :
                otherDetails.getSourceUrl() == null) && (issuesUrl != null ? issuesUrl.equals(otherDetails.getIssuesUrl()) :
                otherDetails.getIssuesUrl() == null) && deprecated == otherDetails.isDeprecated() && (replacement != null ? replacement.equals(otherDetails.getReplacement()) :
                otherDetails.getReplacement() == null) && (metrics != null ? metrics.deepEquals(otherDetails.getMetrics()) :
                otherDetails.getMetrics() == null) && (getVersionsUrl() != null ? getVersionsUrl().equals(otherDetails.getVersionsUrl()) :
                otherDetails.getVersionsUrl() == null) && (other != null ? Maps.difference(other, otherDetails.getOther()).areEqual() :
                otherDetails.getOther() == null);
    }

    public Metrics getMetrics() {
        // Creates the metrics on first use, so this getter never returns null and `addVersion` can
        // rely on it.
        if (metrics == null) {
            metrics = new Metrics();
        }
        return metrics;
    }

    /**
     * Download statistics serialised as `{"total": n, "versions": {version: count}}`, plus
     * follower and collaborator counts.
     */
    public static class Metrics {

        private static final String TOTAL_KEY = "total";
        private static final String VERSIONS_KEY = "versions";

        @JsonProperty
        private Map<String, Object> downloads = Maps.newLinkedHashMap(ImmutableMap.of(TOTAL_KEY, 0L,
                "versions", Maps.newLinkedHashMap()));

        @JsonProperty
        private int followers;

        @JsonProperty
        private int collaborators;

        private void setTotal(long total) {
            downloads.put(TOTAL_KEY, total);
        }

        private Map<String, Number> getVersions() {
            // Unchecked cast that assumes the "versions" entry is still a map, as the initialiser
            // sets it.
            return (Map<String, Number>) downloads.get(VERSIONS_KEY);
        }

        private Number getTotal() {
            return (Number) downloads.get(TOTAL_KEY);
        }

        public void addVersionDownloads(String version, long total) {
            // The per-version count is replaced, but the total always grows by the amount given.
            // For example, a total of 5 followed by a call with 3 gives 8, even if that version
            // was recorded before.
            getVersions().put(version, total);
            // A missing total, such as after deserialising JSON that has no "total" key, counts as
            // 0.
            long currentTotal = (getTotal() != null) ? getTotal().longValue() : 0;
            setTotal(currentTotal + total);
        }

        public Map<String, Object> getDownloads() {
            return downloads;
        }

        public int getFollowers() {
            return followers;
        }

        public int getCollaborators() {
            return collaborators;
        }

        public boolean deepEquals(Metrics other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            // Compares only the download maps; followers and collaborators are ignored.
            return (this.downloads != null ? Maps.difference(downloads, other.getDownloads()).areEqual() : other.getDownloads() == null);
        }
    }
}
