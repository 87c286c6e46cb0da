/*
 * Turns the text of a conaninfo.txt into a ConanPackageMetadata in one pass. parseMetadata walks
 * the lines and remembers the current bracketed section. It sends each value line to that
 * section's collection, using pair to split key=value lines and envValues to expand bracketed env
 * values. Every parse failure surfaces as a ConanInfoException, and the class keeps no state.
 */
package org.jalrenor.repomd.conan.index;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.conan.exceptions.ConanInfoException;

/**
 * Reads a conaninfo.txt: sections in brackets ([settings], [options], [full_requires], [recipe_hash], [env]),
 * each followed by indented lines, "key=value" or a plain value. Other sections are skipped.
 */
public class ConanInfoParser {

    /**
     * Private, so the class is only used through its static methods.
     */
    private ConanInfoParser() {
    }

    /**
     * Only null content throws here; an empty or all-blank string yields a metadata object with
     * empty lists and a null recipe hash.
     */
    public static ConanPackageMetadata parseMetadata(String content) throws ConanInfoException {
        if (content == null) {
            throw new ConanInfoException("conaninfo.txt is empty");
        }
        ConanPackageMetadata metadata = new ConanPackageMetadata();
        String section = null;
        // Splits on LF or CRLF and trims each line, so indentation is optional. Blank lines and
        // lines starting with '#' are skipped.
        for (String rawLine : content.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                // A line that starts with '[' must also end with ']'. For "[ settings ]" the
                // section becomes "settings".
                if (!line.endsWith("]")) {
                    throw new ConanInfoException("Bad section line in conaninfo.txt: " + line);
                }
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            // A value that comes before any section header is an error, not ignored.
            if (section == null) {
                throw new ConanInfoException("Value outside of a section in conaninfo.txt: " + line);
            }
            // Section names match exactly and are case-sensitive. In recipe_hash a later line
            // replaces an earlier one.
            switch (section) {
                case "settings":
                    metadata.getSettings().add(pair(line));
                    break;
                case "options":
                    metadata.getOptions().options.add(pair(line));
                    break;
                case "full_requires":
                    metadata.getFullRequires().add(line);
                    break;
                case "recipe_hash":
                    metadata.setRecipeHash(line);
                    break;
                case "env":
                    ConanPackageMetadata.Pair env = pair(line);
                    // "CXX=[g++, clang++]" becomes EnvVar("CXX", ["g++", "clang++"]); "CC=gcc"
                    // becomes EnvVar("CC", ["gcc"]).
                    metadata.getEnvVars().add(new ConanPackageMetadata.EnvVar(env.getKey(), envValues(env.getValue())));
                    break;
                // Lines of any other section, such as [requires], are dropped without error.
                default:
                    break;
            }
        }
        return metadata;
    }

    /**
     * Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c". Both parts are
     * trimmed, and the value may be empty.
     */
    private static ConanPackageMetadata.Pair pair(String line) throws ConanInfoException {
        int eq = line.indexOf('=');
        // eq <= 0 rejects a line with no '=' as well as one starting with '=' (empty key).
        if (eq <= 0) {
            throw new ConanInfoException("Expected key=value in conaninfo.txt: " + line);
        }
        return new ConanPackageMetadata.Pair(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
    }

    /**
     * "[a, b]" is a list of values, anything else one value.
     */
    private static List<String> envValues(String value) {
        if (value.startsWith("[") && value.endsWith("]")) {
            List<String> values = new ArrayList<>();
            // Items are split on commas, and blank ones are dropped: "[a, , b ]" gives [a, b] and
            // "[]" gives an empty list.
            for (String v : Arrays.asList(value.substring(1, value.length() - 1).split(","))) {
                if (StringUtils.isNotBlank(v)) {
                    values.add(v.trim());
                }
            }
            return values;
        }
        // A value without both brackets, such as "[a", is kept whole as one item.
        List<String> values = new ArrayList<>();
        values.add(value);
        return values;
    }
}
