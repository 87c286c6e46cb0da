/*
 * Parses line-oriented, space-separated text about gem packages. parseVersions folds a whole
 * versions stream into a name-sorted map with one aggregated entry per package. While doing so it
 * applies version removals marked with a leading "-" and keeps the last checksum seen.
 * getPackageInfoChecksum scans the same format for one package's checksum. parseEtagsLine and
 * parseChildrenEtags read key/value and three-field lines. parsePackageInfo turns each line of an
 * info document into an artifact of a given package.
 */
package org.talleto.addon.gems.metadata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import lombok.experimental.UtilityClass;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.model.EtagAggregatedEntry;
import org.talleto.addon.gems.model.EtagEntry;
import org.talleto.addon.gems.model.GemArtifactInfo;
import org.talleto.addon.gems.model.GemPackageInfo;
import org.talleto.addon.gems.model.VersionsAggregatedEntry;
import org.talleto.addon.gems.model.VersionsEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@UtilityClass
public final class GemsCompactUtils {

    protected static final Logger log = LoggerFactory.getLogger(GemsCompactUtils.class);

    /**
     * The whole stream is read, so when a package appears on several lines the last line's
     * checksum wins: "foo 1.0 aaa" then "foo 1.1 bbb" gives "bbb". A read or parse failure is only
     * logged, and the method returns whatever was found before it, or null.
     */
    @Nullable
    public static String getPackageInfoChecksum(InputStream inputStream, @Nonnull String packageName) {
        String result = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                VersionsEntry parsedLine = parseVersionsLine(line);
                if (parsedLine != null && packageName.equals(parsedLine.getPackageName())) {
                    result = parsedLine.getChecksum();
                }
            }
        } catch (Exception e) {
            log.error("Extraction of data from input steam failed {}", e.getMessage());
        }
        return result;
    }

    /**
     * Splits on single spaces, so "foo 1.0,1.1 abc" yields name "foo", versions "1.0,1.1" and
     * checksum "abc". Fewer than three fields gives null, and extra fields are ignored. Two spaces
     * in a row produce an empty field.
     */
    @Nullable
    public static VersionsEntry parseVersionsLine(@Nullable String line) {
        if (StringUtils.isBlank(line)) {
            return null;
        }
        String[] split = line.split(" ");
        if (split.length < 3) {
            return null;
        }
        return new VersionsEntry(split[0], split[1], split[2]);
    }

    /**
     * The second field must parse as a long. A non-numeric value throws NumberFormatException
     * instead of returning null.
     */
    @Nullable
    public static EtagEntry parseEtagsLine(@Nullable String line) {
        if (StringUtils.isBlank(line)) {
            return null;
        }
        String[] split = line.split(" ");
        if (split.length < 2) {
            return null;
        }
        return new EtagEntry(split[0], Long.parseLong(split[1]));
    }

    /**
     * Splits on any line break and skips blank lines and the "---" separator. Each remaining line
     * becomes a GemArtifactInfo under the package's own name, and addVersionIfNotExists decides
     * what happens with duplicates. Blank input leaves packageInfo unchanged.
     */
    public static void parsePackageInfo(String inputStr, GemPackageInfo packageInfo) {
        if (StringUtils.isBlank(inputStr)) {
            return;
        }

        for (String line : inputStr.split("\\R")) {
            if (StringUtils.isNotBlank(line) && !line.equals("---")) {
                GemArtifactInfo info = new GemArtifactInfo(packageInfo.getPackageName(), line);
                packageInfo.addVersionIfNotExists(info);
            }
        }
    }

    // create new version entries and add/remove versions as needed
    public static TreeMap<String, VersionsAggregatedEntry> parseVersions(InputStream inputStream) throws IOException {
        // TreeMap keeps packages ordered by name. Lines for the same package are merged in stream
        // order, so later lines can add or retract versions and overwrite the checksum. Header
        // lines, blank lines and unparsable lines are skipped, and IO errors propagate to the
        // caller.
        TreeMap<String, VersionsAggregatedEntry> versions = new TreeMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (StringUtils.isNotBlank(line) && !line.equals("---") && !line.startsWith("created_at:")) {
                    VersionsEntry entry = parseVersionsLine(line);
                    if (entry == null) {
                        continue;
                    }
                    VersionsAggregatedEntry aggregatedEntry = versions.get(entry.getPackageName());
                    if (aggregatedEntry == null) {
                        aggregatedEntry = new VersionsAggregatedEntry(entry.getPackageName());
                        versions.put(entry.getPackageName(), aggregatedEntry);
                    }
                    updateVersions(entry, aggregatedEntry);
                    aggregatedEntry.setChecksum(entry.getChecksum());
                }
            }
        }
        return versions;
    }

    /**
     * The versions field is comma-separated, and a leading "-" retracts. For example, "1.0,1.1"
     * then "-1.0" leaves 1.1 as a version and 1.0 in the removal set. A later "1.0" adds it back
     * and takes it out of the removal set.
     */
    private static void updateVersions(VersionsEntry entry, VersionsAggregatedEntry aggregatedEntry) {
        // remove all versions that needs to be removed and add current remote versions
        Arrays.asList(entry.getVersions().trim().split(","))
                .forEach(version -> {
                    if (version.startsWith("-")) {
                        aggregatedEntry.removeVersion(version.substring(1));
                        aggregatedEntry.addVersionToRemove(version.substring(1));
                    } else {
                        aggregatedEntry.addVersion(version);
                        aggregatedEntry.removeVersionToRemove(version);
                    }
                });
    }

    /**
     * Lines with fewer than three fields are skipped. Entries are keyed by repo key, so a later
     * line for the same key replaces an earlier one, and the result has no order.
     */
    public static Map<String, EtagAggregatedEntry> parseChildrenEtags(InputStream inputStream) throws IOException {
        Map<String, EtagAggregatedEntry> etags = new HashMap<>();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (StringUtils.isNotBlank(line)) {
                    String[] split = line.split(" ");
                    if (split.length < 3) {
                        continue;
                    }
                    EtagAggregatedEntry entry = new EtagAggregatedEntry(split[0], split[1], split[2]);
                    etags.put(entry.getRepoKey(), entry);
                }
            }
        }
        return etags;
    }

}
