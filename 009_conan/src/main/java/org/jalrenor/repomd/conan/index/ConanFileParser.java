package org.jalrenor.repomd.conan.index;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the author, license and url attributes of a conanfile.py recipe class. A value is a quoted string, or
 * a tuple or list of quoted strings (joined with ", ").
 */
public class ConanFileParser {

    private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"|'([^']*)'");

    private ConanFileParser() {
    }

    public static ConanRecipeMetadata parseMetadata(String content) {
        return new ConanRecipeMetadata(attribute(content, "author"), attribute(content, "license"),
                attribute(content, "url"));
    }

    private static String attribute(String content, String name) {
        Matcher line = Pattern.compile("(?m)^\\s*" + name + "\\s*=\\s*(.+)$").matcher(content);
        if (!line.find()) {
            return null;
        }
        Matcher strings = STRING.matcher(line.group(1));
        List<String> values = new ArrayList<>();
        while (strings.find()) {
            values.add(strings.group(1) != null ? strings.group(1) : strings.group(2));
        }
        return values.isEmpty() ? null : String.join(", ", values);
    }
}
