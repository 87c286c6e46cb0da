/*
 * Normalizes a version string into a canonical form with four numeric parts plus optional
 * stability and dev suffixes. normalize tries its patterns in a fixed order: alias, master-like
 * branch, dev- prefix, build metadata, then classical or date-like numbering. When none of those
 * match, a trailing "dev" sends the rest to normalizeBranch. Stability words pass through
 * expandStability, and input that no pattern accepts raises an Exception.
 */
package org.jalrenor.repomd.composer.util.versioning;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionParser {
    /**
     * Adds three capture groups after the numeric part: a stability keyword, optional separated
     * digits after it, and a trailing dev flag. normalize reads them at offsets index, index+1 and
     * index+2.
     */
    private static String modifierRegex = "[._-]?(?:(stable|beta|b|RC|alpha|a|patch|pl|p)((?:[.-]?\\d+)*+)?)?([.-]?dev)?";
    private static String[] stabilities = { "stable", "RC", "beta", "alpha", "dev" };

    /**
     * fullVersion defaults to the trimmed version and is not read afterwards; a null version
     * yields null.
     */
    public static String normalize(String version, String fullVersion) throws Exception {
        if (version == null) {
            return null;
        }
        version = version.trim();
        if (fullVersion == null) {
            fullVersion = version;
        }

        // ignore aliases and just assume the alias is required instead of the source
        Pattern pattern = Pattern.compile("^([^,\\s]++) ++as ++([^,\\s]++)$");
        Matcher matcher = pattern.matcher(version);
        if (matcher.find()) {
            version = matcher.group(1);
        }

        // match master-like branches

        pattern = Pattern.compile("^(?:dev-)?(?:master|trunk|default)$", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(version);

        if (matcher.find()) {
            return "9999999-dev";
        }

        // The length check keeps substring(0, 4) from throwing on strings shorter than four
        // characters; the prefix test ignores case but the rest is kept as written.
        if (version.length() > 3 && "dev-".equals(version.substring(0, 4).toLowerCase())) {
            return "dev-" + version.substring(4);
        }

        // strip off build metadata
        pattern = Pattern.compile("^([^,\\s+]++)\\+[^\\s]++$");
        matcher = pattern.matcher(version);
        if (matcher.find()) {
            version = matcher.group(1);
        }

        int index = -1;
        // match classical versioning
        pattern = Pattern.compile("^v?(\\d{1,5})(\\.\\d++)?(\\.\\d++)?(\\.\\d++)?"+modifierRegex+"$", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(version);
        if (matcher.find()) {
            version = matcher.group(1) +
                      ((matcher.group(2) != null && !matcher.group(2).isEmpty()) ? matcher.group(2) : ".0") +
                      ((matcher.group(3) != null && !matcher.group(3).isEmpty()) ? matcher.group(3) : ".0") +
                      ((matcher.group(4) != null && !matcher.group(4).isEmpty()) ? matcher.group(4) : ".0");
            index = 5;
        } else { // Match date-like versioning scheme
            pattern = Pattern.compile("^v?(\\d{4}(?:[.:-]?\\d{2}){1,6}(?:[.:-]?\\d{1,3})?)" + modifierRegex + "$", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(version);
            if (matcher.find()) {
                // Each non-digit separator in the date-like part becomes a dot; the single date
                // group puts the stability group at 2.
                version = matcher.group(1).replaceAll("\\D", ".");
                index = 2;
            }
        }

        // add version modifiers if a version was matched
        if (index != -1) {
            String group = matcher.group(index);
            if (group != null) {
                if ("stable".equals(group)) {
                    return version;
                }
                version += "-" + expandStability(group) + ((matcher.group(index + 1)!=null) ? matcher.group(index + 1).replaceFirst("^[.-]+", ""):"");
            }
            if (matcher.group(index + 2) != null) {
                version += "-dev";
            }
            return version;
        }

        // match dev branches
        pattern = Pattern.compile("(.*?)[.-]?dev$", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(version);

        if (matcher.find()) {
            return normalizeBranch(matcher.group(1));
        }

        throw new Exception("Invalid version string " + version);
    }

    private static String normalizeBranch(String name) throws Exception {
        name = name.trim();
        HashSet<String> branches = Sets.newHashSet("master", "trunk", "default");
        if (branches.contains(name)) {
            return normalize(name, null);
        }
        // Each part after the first may be a number or a wildcard x, X or *.
        Pattern pattern = Pattern.compile("^v?(\\d++)(\\.(?:\\d++|[xX*]))?(\\.(?:\\d++|[xX*]))?(\\.(?:\\d++|[xX*]))?$", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(name);
        String version = "";
        if (matcher.find()) {
            // concatenate the four captured parts, filling missing ones with ".x"
            for (int i = 1; i < 5; i++) {
                version += (matcher.group(i) != null) ? matcher.group(i).replace("*", "x").replace("X", "x") : ".x";
            }
            // Wildcards and padded parts become 9999999, so "2.1.x" yields
            // "2.1.9999999.9999999-dev".
            return version.replace("x", "9999999") + "-dev";

        }
        // Names that are not numeric branches keep their text behind a "dev-" prefix, so "feature"
        // becomes "dev-feature".
        return ("dev-" + name);
    }

    /**
     * Matching ignores case; short forms expand to full words, "rc" maps to "RC", and other input
     * is returned lower-cased.
     */
    private static String expandStability(String stability) {
        if (stability == null) {
            return "";
        }
        stability = stability.toLowerCase();
        switch (stability) {
            case "a":
                return "alpha";
            case "b":
                return "beta";
            case "p":
            case "pl":
                return "patch";
            case "rc":
                return "RC";
            default:
                return stability;
        }
    }
}
