/*
 * Passes a version string through each filter in list order, feeding each result to the next, and
 * returns the result only if it parses as a semantic version, else the original input.
 */
package org.jalrenor.repomd.npm.util.fixer.version;

import com.github.zafarkhaja.semver.ParseException;
import com.github.zafarkhaja.semver.Version;

import java.util.ArrayList;
import java.util.List;

public class VersionFilterExecutor {

    private static final List<VersionFilter> filters = new ArrayList<>();

    static {
        // The repair runs first so that BuildFilter can parse its output: "1.2.3beta+x" ends as
        // "1.2.3-beta".
        filters.add(new PreReleaseFilter());
        filters.add(new BuildFilter());
    }

    private VersionFilterExecutor() {
    }

    public static String executeFilters(String version) {
        String finalVersion = version;
        for (VersionFilter filter : filters) {
            finalVersion = filter.doFilter(finalVersion);
        }

        try {
            Version.valueOf(finalVersion);
            return finalVersion;
        } catch (ParseException | IllegalArgumentException e) {
            return version;
        }
    }
}
