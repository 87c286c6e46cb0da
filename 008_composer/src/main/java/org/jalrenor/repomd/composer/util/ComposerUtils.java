/*
 * Static helpers that build the paths and URLs used by the Composer code. Cached metadata lives
 * under the ".composer" directory, while client-facing URLs are built from the base URL, the
 * "api/composer" prefix and the repository key. The helpers also normalize package names and map
 * file extensions to archive types.
 */
package org.jalrenor.repomd.composer.util;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.util.PathUtils;

public abstract class ComposerUtils {

    public static final String COMPOSER_ROOT_INDEX = "packages.json";
    public static final String CACHE_DIR = ".composer";
    public static final String COMPOSER_API = "api/composer";

    public static final String DIRECT_DOWNLOAD_PREFIX = "direct-dists";
    public static final String VCS_DOWNLOAD_PREFIX = "vcs-dists";
    public static final String PROP_NAME = "composer.name";
    public static final String PROP_VERSION = "composer.version";
    public static final String PROP_DESCRIPTION = "composer.description";
    public static final String PROP_AUTHOR = "composer.author";
    public static final String PROP_TYPE = "composer.type";
    public static final String PROP_DEPENDENCIES = "composer.dependencies";
    public static final String PROP_KEYWORDS = "composer.keywords";
    public static final String PROP_LICENSE = "artifactory.licenses";
    public static final String SEARCH = "search.json?q=%query%&type=%type%";

    /**
     * Only the last extension is looked up; for example "lib.tar.gz" gives "gz", which maps to
     * "tar". A name with no extension gives "", and an unknown extension gives null from the map.
     */
    public static String getArchiveType(String fileName) {
        String extension = FilenameUtils.getExtension(fileName);
        if (extension != null) {
            return EXTENSIONS.get(extension);
        }
        return null;
    }

    public static String getLazyProviderUrl(String baseUrl, String repoKey) {
        return Joiner.on("/").join(PathUtils.trimTrailingSlashes(baseUrl), COMPOSER_API, repoKey, "p",
                "%package%.json");
    }

    /**
     * Appends the search template, so its %query% and %type% placeholders stay in the URL.
     */
    public static String getSearchUrl(String baseUrl, String repoKey) {
        return Joiner.on("/").join(PathUtils.trimTrailingSlashes(baseUrl), COMPOSER_API, repoKey, SEARCH);
    }

    /**
     * Lowercases the name, so "Vendor/Pkg" becomes ".composer/p/vendor/pkg.json".
     */
    public static String getPackageMetadataPath(String name) {
        return CACHE_DIR + "/p/" + name.toLowerCase() + ".json";
    }

    /**
     * Unlike the other URL builders, this one joins by adding trailing slashes after the base URL
     * and the repository key instead of trimming them.
     */
    public static String getDistPath(String baseUrl, String repoKey, String artifactPath) {
        return PathUtils.addTrailingSlash(baseUrl) + COMPOSER_API + "/" + PathUtils.addTrailingSlash(repoKey) +
                DIRECT_DOWNLOAD_PREFIX +
                "/" + artifactPath;
    }

    public static String getRelativeDistPath(String artifactPath) {
        return Joiner.on("/").join(DIRECT_DOWNLOAD_PREFIX, artifactPath);
    }

    public static String getRootMetadataPath() {
        return CACHE_DIR + "/" + COMPOSER_ROOT_INDEX;
    }

    /**
     * A package metadata file: ".composer/p/vendor/pkg.json".
     */
    public static boolean isPackageMetadataPath(String path) {
        // Any depth under ".composer/p/" matches as long as the path ends in ".json".
        return path != null && path.startsWith(CACHE_DIR + "/p/") && path.endsWith(".json");
    }

    /**
     * The repository's root metadata file or a package metadata file.
     */
    public static boolean isMetaData(String path) {
        return getRootMetadataPath().equals(path) || isPackageMetadataPath(path);
    }

    /**
     * Blank input gives null. A name with no slash is doubled, so "Monolog" becomes
     * "monolog/monolog". Every result is lowercased.
     */
    public static String finalizePackageName(String name) {
        if (StringUtils.isBlank(name)) {
            return null;
        }
        if (!name.contains("/") || name.indexOf("/") > name.length() - 1) {
            //No separator: use the same name for both sides:
            name = PathUtils.trimSlashes(name) + "/" + PathUtils.trimSlashes(name);
        }
        return name.toLowerCase();
    }

    /**
     * Keys are single trailing extensions as returned by getExtension, which is why "gz" maps to
     * the "tar" archive type.
     */
    public static final Map<String, String> EXTENSIONS = ImmutableMap.<String, String>builder()
            .put("zip", "zip")
            .put("gz", "tar")
            .put("tar", "tar")
            .put("rar", "rar")
            .put("phar", "phar")
            .put("xz", "xz").build();
}
