package org.talleto.addon.go.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("Duplicates")
public class GoVersionUtils extends org.jalrenor.build.extractor.go.extractor.GoVersionUtils {
    private static final Logger log = LoggerFactory.getLogger(GoVersionUtils.class);
    private static final LogWrapper logWrapper = new LogWrapper(log);
    /**
     * Matches names ending in /v and digits, e.g. "example.com/mod/v3".
     */
    public static final Pattern COMPATIBLE_PATTERN = Pattern.compile("(?:.*)\\/v\\d+$");
    private static final String GITHUB = "github.com";
    private static final String GOPKGIN = "gopkg.in";
    /**
     * Needs at least two slashes (host/owner/repo), so "github.com/a/b" matches and "github.com/a"
     * does not.
     */
    private static final Pattern GITHUB_PATTERN = Pattern.compile("(?:[^\\/]*)\\/(?:[^\\/]*)\\/(?:[^\\/]*)(?:.*)");
    /**
     * Needs a slash after the host, and anything may follow, so "gopkg.in/" alone matches.
     */
    private static final Pattern GOPKGIN_PATTERN = Pattern.compile("(?:gopkg.in\\/(?:.*))");
    /**
     * Needs at least one slash.
     */
    private static final Pattern GENERIC_PATTERN = Pattern.compile("(?:[^\\/]*)\\/(?:[^\\/]*)(?:.*)");

    private static final String VERSION_SUBMODULE_REGEX = "v\\d+";

    /**
     * Check if the requested package name with sub-module for version that is a major version greater
     * than 1 and if so add it
     */
    @NotNull
    public static String getCorrectModuleVersionWithSubModule(String projectName, @NotNull String version) {
        String subModule = getSubModule(projectName);

        // we add the submodule prefix if has a value and is not a major version (\v[0-9]*\)
        if (!StringUtils.isEmpty(subModule) && !subModule.matches(VERSION_SUBMODULE_REGEX)) {
            return subModule + "/" + version;
        }else {
            return version;
        }
    }

    /**
     * Adds +incompatible only for major 2+ when asked. "v3.0.0" for "x/y" gives
     * "v3.0.0+incompatible", but for "x/y/v3" it stays "v3.0.0". The suffix is never doubled.
     */
    public static String getCorrectModuleVersion(String projectName, String version, boolean incompatible) {
        int majorVersion = getMajorVersion(version);
        if (majorVersion >= 2 && incompatible) {
            // Any name ending in v<major> counts, both the /v3 and the gopkg.in .v3 forms.
            if (projectName.endsWith("v" + majorVersion) || version.endsWith("+incompatible")) {
                return version;
            }
            return version + "+incompatible";
        }
        return version;
    }

    /**
     * @param version Module version
     * @return The major version of the module
     */
    public static int getMajorVersion(String version) {
        return getMajorVersion(version, logWrapper);
    }

    /**
     * @param version Module version
     * @return True when the module version is major 2+
     */
    public static boolean isMajorVersion2Plus(String version) {
        int majorVersion = getMajorVersion(version);
        return majorVersion >= 2;
    }

    /**
     * Get the major project version for compatible project names (gopkg.in or end with /v2+)
     */
    public static int getMajorProjectVersion(String project) {
        return getMajorProjectVersion(project, logWrapper);
    }

    /**
     * Get the major package version for gopkg.in project names (gopkg.in/v2+)
     * This method does not consider /v2+ package versions like getMajorProjectVersion.
     */
    public static int getGoPkgInMajorProjectVersion(String project) {
        if (!StringUtils.isEmpty(project)) {
            // Lowercased so ".V2" is treated like ".v2".
            project = project.toLowerCase();
            // In-order to keep backward compatibility with the gopkg.in naming.
            if (project.matches("^.*.v\\d+")) {
                String major = project.substring(project.lastIndexOf(".v") + 2);
                try {
                    return Integer.parseInt(major);
                } catch (NumberFormatException e) {
                    log.error("Failed to parse major version of {}, {}", project, e);
                    return 1;
                }
            }
        }
        // Default, unknown project naming, no version associate with it.
        return 1;
    }

    /**
     * Check if the module naming is to be follow with Go official module guidelines.
     *
     * @param projectName - Module name.
     * @param version     - Module version.
     */
    public static boolean isCompatibleGoModuleNaming(String projectName, String version) {
        return isCompatibleGoModuleNaming(projectName, version, logWrapper);
    }

    /**
     * Generate project name with the Go rules for major versions.
     *
     * @param projectName - project name
     * @param version     - module version
     * @return Project name with /v2+ at the end, in-case of major version 2+.
     */
    public static String getProjectNameForV2Module(String projectName, String version) {
        int majorVersion = getMajorVersion(version);
        // "github.com/a/b/v2" with "v3.1.0" becomes "github.com/a/b/v3". A null name, or a major
        // below 2, is returned unchanged.
        if (projectName != null && majorVersion >= 2) { // Major version 2 or greater.
            // First, if the URL already have version prefix, remove it.
            Matcher matcher = COMPATIBLE_PATTERN.matcher(projectName);
            // Strips any existing /vN first, so an old major suffix is replaced, not stacked.
            if (matcher.matches()) {
                projectName = projectName.substring(0, projectName.lastIndexOf("/v"));
            }
            // Add major version to the end of the URL.
            if (!projectName.endsWith("/v" + majorVersion)) {
                projectName += "/v" + majorVersion;
            }
        }
        return projectName;
    }

    /**
     * Check is the project name is a valid legal search request
     *
     * @param projectName the request project name to perform search on
     */
    public static boolean isLegalProjectName(String projectName) {
        if (StringUtils.isBlank(projectName)) {
            return false;
        }

        // Lowercased so the host prefix checks ignore case.
        projectName = projectName.toLowerCase();
        // GitHub and gopkg.in are checked before the generic rule because their patterns are
        // stricter.
        if (projectName.startsWith(GITHUB)) {
            Matcher matcher = GITHUB_PATTERN.matcher(projectName);
            return matcher.matches();
        } else if (projectName.startsWith(GOPKGIN)) {
            Matcher matcher = GOPKGIN_PATTERN.matcher(projectName);
            return matcher.matches();
        }

        Matcher matcher = GENERIC_PATTERN.matcher(projectName);
        return matcher.matches();
    }
}
