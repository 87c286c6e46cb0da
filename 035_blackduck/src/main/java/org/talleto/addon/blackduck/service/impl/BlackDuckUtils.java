package org.talleto.addon.blackduck.service.impl;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

/**
 * Text helpers for what Code Center answers.
 */
public abstract class BlackDuckUtils {

    private BlackDuckUtils() {
    }

    /**
     * A description as plain text on one line: markup tags dropped, runs of white space made one space; "" for null.
     */
    public static String sanitizeDescription(String description) {
        if (description == null) {
            return "";
        }
        return description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * An enum name in words run together, each capitalised: "NOT_SUBMITTED" gives "NotSubmitted".
     */
    public static String camelize(String name) {
        if (name == null) {
            return null;
        }
        return StringUtils.remove(WordUtils.capitalizeFully(name.toLowerCase(), new char[]{'_'}), '_');
    }
}
