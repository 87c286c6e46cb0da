/*
 * Parses a PEP 503 simple index page with regular expressions rather than an HTML parser. ANCHOR
 * finds each anchor, ATTRIBUTE splits its attribute text and TAG strips markup from the link text.
 * Names and values are HTML-unescaped. Entries collect in a sorted set, so the result is ordered
 * by name and keeps only the first anchor for a repeated name.
 */
package org.jalrenor.repomd.pypi.indexer;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * Reads a simple index page (PEP 503): every anchor becomes an entry named by its text, with its href and its
 * data-requires-python and data-yanked attributes.
 */
public class PypiIndexReader {
    /**
     * CASE_INSENSITIVE and DOTALL let <A HREF=...> and anchors spanning lines match. The lazy text
     * group stops at the first closing tag.
     */
    private static final Pattern ANCHOR = Pattern.compile("<a\\s([^>]*)>(.*?)</a\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * An attribute is a name with an optional double-quoted, single-quoted or bare value. A bare
     * name such as data-yanked on its own gets an empty value.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "([\\w-]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");

    private PypiIndexReader() {
    }

    public static PypiSimpleIndex read(InputStream stream) throws IOException {
        String html = IOUtils.toString(stream, StandardCharsets.UTF_8);
        SortedSet<PypiIndexEntry> entries = Sets.newTreeSet();
        Matcher anchor = ANCHOR.matcher(html);
        while (anchor.find()) {
            Map<String, String> attributes = readAttributes(anchor.group(1));
            String href = attributes.get("href");
            String name = unescape(TAG.matcher(anchor.group(2)).replaceAll("")).trim();
            // Anchors without an href, or whose text is empty after stripping, are skipped.
            if (href == null || name.isEmpty()) {
                continue;
            }
            entries.add(new PypiIndexEntry(name, href, attributes.get("data-requires-python"),
                    attributes.get("data-yanked")));
        }
        return new PypiSimpleIndex(entries);
    }

    private static Map<String, String> readAttributes(String text) {
        Map<String, String> attributes = new HashMap<>();
        Matcher attribute = ATTRIBUTE.matcher(text);
        while (attribute.find()) {
            String value = attribute.group(2) != null ? attribute.group(2)
                    : attribute.group(3) != null ? attribute.group(3)
                    : attribute.group(4) != null ? attribute.group(4) : "";
            // Names are lower-cased, so HREF and href are found alike. A repeated attribute keeps
            // its last value.
            attributes.put(attribute.group(1).toLowerCase(), unescape(value));
        }
        return attributes;
    }

    private static String unescape(String text) {
        return StringEscapeUtils.unescapeHtml(text);
    }
}
