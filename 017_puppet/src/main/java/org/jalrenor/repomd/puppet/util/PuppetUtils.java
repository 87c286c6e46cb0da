/*
 * Holds the shared constants for the Puppet repository: cache file locations, v3 API path
 * prefixes, metadata property keys, defaults and the allowed endorsement and module-group values.
 * The path helpers build strings by joining these prefixes with names and versions.
 * compareSemanticVersions orders version strings through semanticVersionSafe, which parses with
 * the semver library and, on failure, lets tryFixSemanticVersion strip leading zeros and retry.
 * getReleaseName and getReleaseVersion split hyphenated release strings. getAllReleases and
 * getAllModules flatten a list of ReleaseIndex entries into one release list or one Modules
 * result.
 */
package org.jalrenor.repomd.puppet.util;

import com.github.zafarkhaja.semver.Version;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.puppet.model.IndexedRelease;
import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.ReleaseIndex;
import org.jalrenor.repomd.puppet.model.ReleasesToModules;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PuppetUtils {

    private static final Logger log = LoggerFactory.getLogger(PuppetUtils.class);


    public static final String CACHE_DIR = ".puppet";
    public static final String REPO_CACHE_NAME = "all.json";

    public static final String MODULES_PATH = "/v3/modules/";
    public static final String RELEASES_PATH = "/v3/releases/";
    public static final String FILES_PATH = "/v3/files/";
    public static final String USERS_PATH = "/v3/users/";

    public static final String MODULES_ROOT_URI_PATH = "/v3/modules?";
    public static final String RELEASES_ROOT_URI_PATH = "/v3/releases?";

    public static final String MODULES_URI_PATH = "/v3/modules?query=";
    public static final String RELEASES_URI_PATH = "/v3/releases?module=";

    public static final String RELEASES_INDEX_PATH = "releases.json";

    public static final String PROP_NAME = "puppet.name";
    public static final String PROP_VERSION = "puppet.version";
    public static final String PROP_MODULE_GROUPS = "puppet.module_groups";
    public static final String PROP_DESCRIPTION = "puppet.description";
    public static final String PROP_DEPENDENCIES = "puppet.dependencies";
    public static final String PROP_TAGS = "puppet.tags";
    public static final String PROP_AUTHOR = "puppet.author";
    public static final String PROP_LICENSE = "puppet.license";
    public static final String PROP_SUPPORTED = "puppet.supported";
    public static final String PROP_ENDORSEMENT = "puppet.endorsement";

    public static final String DEFAULT_ENDORSEMENT = null;
    public static final Boolean DEFAULT_SUPPORTED = false;
    public static final int DEFAULT_PAGINATION_LIMIT = 20;
    public static final int MAX_PAGINATION_LIMIT = 100;
    public static final String DEFAULT_MODULE_GROUPS = "base";
    public static final long DEFAULT_REINDEX_TIME = 30 * 1000;

    /**
     * Because DEFAULT_ENDORSEMENT is null, null is itself one of the accepted endorsements in this
     * set.
     */
    public static final Set<String> VALID_ENDORSEMENTS = Collections.unmodifiableSet(
            Sets.newHashSet(DEFAULT_ENDORSEMENT, "approved", "supported", "enterprise"));

    public static final Set<String> VALID_MODULE_GROUPS = Collections.unmodifiableSet(
            Sets.newHashSet(DEFAULT_MODULE_GROUPS, "pe_only"));

    public static String getReleasesIndexPath(String packageName) {
        // "puppetlabs/stdlib" becomes ".puppet/puppetlabs-stdlib/releases.json"; a name without a
        // slash is used as is, and a null name is concatenated as the text "null".
        if (StringUtils.isNotEmpty(packageName) && packageName.contains("/"))
            return CACHE_DIR + "/" + packageName.replace("/", "-")  + "/" + RELEASES_INDEX_PATH;
        else
            return CACHE_DIR + "/" + packageName + "/" + RELEASES_INDEX_PATH;
    }

    public static String getRepoMetadataPath() {
        return CACHE_DIR + "/" + REPO_CACHE_NAME;
    }

    public static String getFileDownloadPath(String filename) {
        return FILES_PATH + filename;
    }

    /**
     * For name "author-mod" and version "1.2.3" this gives "/v3/files/author-mod-1.2.3.tar.gz".
     */
    public static String getFileUri(String name, String version) {
        return FILES_PATH + name + "-" + version + ".tar.gz";
    }

    public static String getReleaseUri(String name, String version) {
        return RELEASES_PATH + name + "-" + version;
    }

    public static String getModuleUri(String name) {
        return MODULES_PATH + name;
    }

    public static String getUserUri(String author) {
        return USERS_PATH + author;
    }

    public static String getLayoutPath(String fileName) {
        // "author-mod-1.0.0.tar.gz" maps to "author/mod/author-mod-1.0.0.tar.gz". A name with no
        // hyphen makes split[1] throw ArrayIndexOutOfBoundsException.
        String[] split = fileName.split("-");
        String author = split[0];
        String moduleName = split[1];

        return author + "/" + moduleName + "/" + fileName;
    }

    /**
     * Compares semantic versions. invalid version < valid version.
     * If the version parts are equal this will return the result of String.compareTo()
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public static int compareSemanticVersions(String version1, String version2) {
        // Identical non-null strings return 0 at once, without any parsing.
        if (version1 != null && version1.equals(version2)) {
            return 0;
        }

        Version semVer1 = semanticVersionSafe(version1);
        Version semVer2 = semanticVersionSafe(version2);

        if (semVer1 != null) {
            if (semVer2 != null) {
                int result = semVer1.compareTo(semVer2);

                // Two different strings can parse to equal versions after leading zeros are
                // stripped: "01.0.0" and "1.0.0" both become 1.0.0, so String.compareTo decides
                // and returns a negative value.
                if (result == 0) {
                    // As described to method result is the same as String::compareTo
                    return version1.compareTo(version2);
                } else {
                    return result;
                }
            }
            return 1; // version1 is semantic and version2 is not
        } else if (semVer2 != null) {
            return -1; // version2 is semantic and version1 is not
        }

        // If both versions aren't semantic
        if (version1 != null) {
            if (version2 != null) {
                // If both version-s are not null do regular compare
                return version1.compareTo(version2);
            }

            return 1; // version1 is not null and version2 is null
        }

        return -1; // version1 & version2 are null or version1 is null and version2 is not null
    }

    @Nullable
    static Version semanticVersionSafe(String version) {
        // Any exception from Version.valueOf is caught, so callers get either a Version or null
        // and never an exception.
        if (version == null) {
            return null;
        }

        try {
            return Version.valueOf(version);
        } catch (Exception e) {
            return tryFixSemanticVersion(version, e);
        }
    }

    /**
     * Group 1 is a non-digit or the start of the string, followed by one or more zeros; group 2
     * needs at least one digit after them, so a lone zero survives. In "1.00.2" the match ".00"
     * keeps ".0", giving "1.0.2".
     */
    private final static Pattern LEADING_ZEROS = Pattern.compile("([^\\d]|^)0+(\\d+)");

    @Nullable
    private static Version tryFixSemanticVersion(@Nonnull String originalVersion, Exception error) {
        log.debug("Trying to fix version '{}' which failed semantic version parsing: {}", originalVersion, error);

        String version = originalVersion;
        // Each pass rewrites only the first match and then rebuilds the matcher over the new
        // string from the start, for at most 20 passes.
        Matcher matcher = LEADING_ZEROS.matcher(version);

        // Do a loop to remove all leading zeros e.g. 01.0.01 --> 1.0.01 --> 1.0.1
        for (int i = 0; matcher.find() && i < 20; matcher = LEADING_ZEROS.matcher(version), i++) {
            // 'matcher' matches any non digit and leading zeros.
            // '\d' is calculated eagerly so the match will include the very first char after the zeros
            String fixedPart = matcher.group(1) + matcher.group(2);
            // In "1.02.3" the match is ".02" with group 1 "." and group 2 "2", so the string
            // becomes "1.2.3".
            version = version.substring(0, matcher.start()) + fixedPart +
                    version.substring(matcher.end());
        }

        // If the rewritten string still fails to parse, null is returned and
        // compareSemanticVersions treats the version as non-semantic.
        try {
            Version fixedVersion = Version.valueOf(version);
            log.debug("version '{}' was fixed and changed to '{}'.", originalVersion, fixedVersion);
            return fixedVersion;
        } catch (Exception e) {
            log.debug("Could not fix version '{}', tried to change to '{}': {}", originalVersion, version, e);
        }

        return null;
    }

    public static String getReleaseName(String release) {
        try {
            // "puppetlabs-stdlib-4.1.0" gives "puppetlabs-stdlib". A string with no hyphen throws
            // at index 1, and the exception is caught and turned into null, just as null or empty
            // input is.
            return StringUtils.isNotEmpty(release) ? release.split("-")[0] + "-" + release.split("-")[1] : null;
        } catch (Exception e) {
            log.debug("Release {} does not contain version: {}", release, e.getMessage());
            return null;
        }
    }
    public static String getReleaseVersion(String release) {
        // A string with fewer than two hyphens, such as "author-mod", splits into only two parts;
        // the failed index is caught, logged at debug level and returns null.
        try {
            // This is everything after the second hyphen, so a version such as "1.0.0-rc1" comes
            // back whole.
            return StringUtils.isNotEmpty(release) ? release.split("-", 3)[2] : null;
        } catch (Exception e) {
            log.debug("Release {} does not contain version: {}", release, e.getMessage());
            return null;
        }
    }

    public static List<Release> getAllReleases(ArrayList<ReleaseIndex> releaseIndex) {

        List<Release> releaseList = new ArrayList<>();

        // A null index list yields an empty list rather than null.
        if (releaseIndex != null) {
            for (ReleaseIndex release : releaseIndex) {
                // Converts each entry's IndexedRelease objects with toRelease and appends them in
                // index order, so releases of one entry stay together.
                List<Release> releases = release.getReleases().stream().map(IndexedRelease::toRelease).collect(Collectors.toList());
                releaseList.addAll(releases);
            }
        }

        return releaseList;
    }

    public static Modules getAllModules(ArrayList<ReleaseIndex> releaseIndex) {
        Modules allModules = new Modules();
        List<Module> results = new ArrayList<>();

        // When releaseIndex is null, setResults is never called, so the returned Modules keeps
        // whatever results a fresh Modules starts with.
        if (releaseIndex != null) {
            for (ReleaseIndex aReleaseIndex : releaseIndex) {
                // A new converter is made per entry, and each entry's modules are appended to the
                // shared results list in order.
                ReleasesToModules releasesToModules = new ReleasesToModules();
                Modules modules = releasesToModules.convert(aReleaseIndex);
                results.addAll(modules.getResults());
            }
            allModules.setResults(results);
        }

        return allModules;
    }
}
