/*
 * Converts between Instant and ISO-8601 text. Null in either direction yields null, and formatting
 * keeps milliseconds.
 */
package org.jalrenor.repomd.chef.util;

import java.time.Instant;
import java.util.Date;

import org.codehaus.jackson.map.util.ISO8601Utils;

public class CookbookDateUtils {

    public static String format(Instant instant) {
        String dateFormatted = null;
        if (instant != null) {
            dateFormatted = ISO8601Utils.format(new Date(instant.toEpochMilli()), true);
        }
        return dateFormatted;
    }

    public static Instant parse(String dateStr) {
        Instant instant = null;
        if (dateStr != null) {
            // Any exception thrown by the parser propagates to the caller.
            Date parsed = ISO8601Utils.parse(dateStr);
            instant = Instant.ofEpochMilli(parsed.getTime());
        }
        return instant;
    }
}
