/*
 * Holds PyPI naming constants and string helpers for distribution file names and index paths. A
 * regex built from the known distribution extensions splits a file name such as "foo-1.0.0.tar.gz"
 * into package name and version. Suffix checks decide whether a path is a known distribution and
 * whether it is one of the archive types listed as extractable.
 */
package org.jalrenor.repomd.pypi;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class PypiNaming {

    /**
     * List of distribution extensions.
     */
    public static final Set<String> PYPI_EXTENSIONS = Sets.newHashSet(
        "exe", "tar.gz", "bz2", "rpm", "deb", "zip", "tgz", "egg", "dmg", "msi", "whl"
    );

    /**
     * Subset of PYPI_EXTENSIONS whose files are compressed or zip-based archives.
     */
    public static final Set<String> EXTRACTABLE_EXTENSIONS = Sets.newHashSet(
        "tar.gz", "bz2", "zip", "tgz", "egg", "whl"
    );

    /**
     * Match any known extension, including compressed suffixes.
     */
    private static final Pattern EXTENSION_PATTERN = Pattern.compile("(" + Joiner.on("|").join(PYPI_EXTENSIONS) + ")");

    /**
     * Used to match names composed by a name, a version, followed by a known extension. E.g. "foo-1.0.0.tar.gz".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[-_](\\d+\\.\\d+.*)\\." + EXTENSION_PATTERN.pattern());

    public static final String INDEX_DIR = ".pypi";
    public static final String SIMPLE_INDEX = INDEX_DIR + "/simple.html";
    public static final String PKG_INFO = "PKG-INFO";
    public static final String METADATA = "METADATA";

    public static final String PROP_NAME = "pypi.name";
    public static final String PROP_NORMALIZED_NAME = "pypi.normalized.name";
    public static final String PROP_VERSION = "pypi.version";

    public static final String PROP_SUMMARY = "pypi.summary";
    public static final String PROP_LICENSE = "pypi.license";
    public static final String PROP_REQUIRED_PYTHON = "pypi.requires.python";
    public static final String PROP_YANKED = "pypi.yanked";

    private PypiNaming() {
    }

    public static String getPackageName(String filename) {
        // find takes the leftmost "-" or "_" followed by digits, a dot and digits. For
        // "my_pkg-1.0.whl" it skips the "_" before "pkg" and cuts at "-1.0", giving "my_pkg";
        // without a match the whole name is returned.
        Matcher matcher = VERSION_PATTERN.matcher(filename);
        if (matcher.find()) {
            return filename.substring(0, matcher.start());
        } else {
            return filename;
        }
    }

    public static String normalizeName(String name) {
        // Underscores and dots become hyphens and the result is lower-cased, e.g. "My_Pkg.Name"
        // gives "my-pkg-name".
        name = name.replace('_', '-');
        name = name.replace('.', '-');
        name = name.toLowerCase();
        return name;
    }

    public static String getVersionString(String filename) {
        Matcher matcher = VERSION_PATTERN.matcher(filename);
        // Group 1 runs from the first digit to the dot before the extension. For
        // "foo-1.0.0.tar.gz", the greedy tail backs off until ".tar.gz" matches, giving "1.0.0";
        // no match yields an empty string.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return "";
        }
    }

    public static String getDistributionIndexPath(String distribution) {
        return INDEX_DIR + "/" + distribution + ".html";
    }

    public static boolean isNotSupportedExtension(String path) {
        // The simple index page is never treated as a distribution. Other paths count as supported
        // only if they end, case-insensitively, with a listed extension.
        if (SIMPLE_INDEX.equals(path)) {
            return true;
        }
        for (String extension : PYPI_EXTENSIONS) {
            if (StringUtils.endsWithIgnoreCase(path, extension)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isExtractableExtension(String path) {
        for (String extension : EXTRACTABLE_EXTENSIONS) {
            if (StringUtils.endsWithIgnoreCase(path, extension)) {
                return true;
            }
        }
        return false;
    }
}
