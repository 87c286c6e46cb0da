package org.talleto.addon.nuget.search.feed.converter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads values out of the text of OData entries.
 */
public abstract class StringExtractor {

    private static final Pattern ID = Pattern.compile("Id='((?:[^']|'')*)'");

    private StringExtractor() {
    }

    /**
     * The package id of an entry id, e.g. "NuGet.Core" of ".../Packages(Id='NuGet.Core',Version='2.5.0')"; null
     * when it has none.
     */
    public static String getIdContent(String entryId) {
        if (entryId == null) {
            return null;
        }
        Matcher matcher = ID.matcher(entryId);
        return matcher.find() ? matcher.group(1).replace("''", "'") : null;
    }
}
