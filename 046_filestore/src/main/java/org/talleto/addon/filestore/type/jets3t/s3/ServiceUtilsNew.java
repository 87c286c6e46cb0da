package org.talleto.addon.filestore.type.jets3t.s3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * A collection of utility methods for use with the REST-ful storage services such as S3 and Mosso.
 *
 */
public class ServiceUtilsNew {
    /* S3 TIME FORMATTERS */
    protected static final SimpleDateFormat iso8601DateParser =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    /**
     * Parses the same layout without the milliseconds part, e.g. "2006-07-14T04:11:58Z".
     */
    protected static final SimpleDateFormat iso8601DateParser_withoutMS =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Has no 'Z', but this format is also read in GMT.
     */
    protected static final SimpleDateFormat iso8601DateParser_Walrus =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    static {
        // All three formats are pinned to GMT.
        iso8601DateParser.setTimeZone(new SimpleTimeZone(0, "GMT"));
        iso8601DateParser_withoutMS.setTimeZone(new SimpleTimeZone(0, "GMT"));
        iso8601DateParser_Walrus.setTimeZone(new SimpleTimeZone(0, "GMT"));
    }

    /**
     * Parses an ISO8601-format date (including time) such as "2006-07-14T04:11:58.000Z".
     *
     * @param dateString an ISO8601 formatted string.
     * @return a Date object constructed to the string's contents.
     * @throws ParseException if an exception occurs when attempting to parse the input date
     * string.
     */
    public static Date parseIso8601DateNew(String dateString) throws ParseException {
        // Formats are tried in order. If all three fail, the error thrown is the one from the
        // first (millisecond) format.
        ParseException exception = null;
        // SimpleDateFormat is not thread-safe, so each shared parser is used only under its own
        // lock.
        synchronized (iso8601DateParser) {
            try {
                return iso8601DateParser.parse(dateString);
            } catch (ParseException e) {
                exception = e;
            }
        }
        synchronized (iso8601DateParser_withoutMS) {
            try {
                return iso8601DateParser_withoutMS.parse(dateString);
            } catch (ParseException e) {
            }
        }
        // For bug with Walrus's date format
        synchronized (iso8601DateParser_Walrus) {
            try {
                return iso8601DateParser_Walrus.parse(dateString);
            } catch (ParseException e) {
            }
        }
        throw exception;
    }
}
