// Stand-in for the maker's build-info Go extractor: Go module version and module path rules.
package org.jalrenor.build.extractor.go.extractor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.build.api.util.Log;

public class GoVersionUtils {

    private static final Pattern MAJOR_VERSION = Pattern.compile("^v?(\\d+)(\\..*)?$");
    private static final Pattern MAJOR_PROJECT_SUFFIX = Pattern.compile("^.*/v(\\d+)$");
    private static final Pattern GOPKGIN_PROJECT_SUFFIX = Pattern.compile("^gopkg\\.in/.*\\.v(\\d+)$");

    /**
     * The major version of a module version ("v2.3.1" gives 2); 0 when there is none.
     */
    public static int getMajorVersion(String version, Log log) {
        if (StringUtils.isBlank(version)) {
            return 0;
        }
        Matcher matcher = MAJOR_VERSION.matcher(version.trim());
        if (!matcher.matches()) {
            log.error("Failed to parse major version of " + version);
            return 0;
        }
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            log.error("Failed to parse major version of " + version, e);
            return 0;
        }
    }

    /**
     * The major version a module path names: "/vN" at its end, or gopkg.in's ".vN"; 1 when it names none.
     */
    public static int getMajorProjectVersion(String project, Log log) {
        if (StringUtils.isBlank(project)) {
            return 1;
        }
        Matcher matcher = MAJOR_PROJECT_SUFFIX.matcher(project);
        if (!matcher.matches()) {
            matcher = GOPKGIN_PROJECT_SUFFIX.matcher(project);
        }
        if (matcher.matches()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                log.error("Failed to parse major version of " + project, e);
            }
        }
        return 1;
    }

    /**
     * Whether the module path fits the version under semantic import versioning: a v2+ version needs the path to
     * end in its major ("/v2", or gopkg.in's ".v2"); a v0 or v1 version needs a path that names no v2+ major.
     */
    public static boolean isCompatibleGoModuleNaming(String projectName, String version, Log log) {
        if (StringUtils.isBlank(projectName) || StringUtils.isBlank(version)) {
            return false;
        }
        int majorVersion = getMajorVersion(version, log);
        int projectMajor = getMajorProjectVersion(projectName, log);
        if (majorVersion >= 2) {
            return projectMajor == majorVersion;
        }
        return projectMajor < 2;
    }

    /**
     * The version without the "+incompatible" build suffix.
     */
    public static String getCleanVersion(String version) {
        if (version == null) {
            return "";
        }
        return StringUtils.removeEnd(version, "+incompatible");
    }

    /**
     * The path of a module inside its repository: what follows "host/owner/repo" ("github.com/a/b/c/d" gives
     * "c/d"); empty when there is nothing.
     */
    public static String getSubModule(String projectName) {
        if (StringUtils.isBlank(projectName)) {
            return "";
        }
        String[] parts = projectName.split("/", 4);
        return parts.length < 4 ? "" : StringUtils.strip(parts[3], "/");
    }
}
