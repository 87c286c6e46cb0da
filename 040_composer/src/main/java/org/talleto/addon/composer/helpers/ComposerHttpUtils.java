/*
 * Decides whether a resource counts as modified for a request by comparing the request's
 * If-Modified-Since header with the resource's last-modified time, given in epoch milliseconds. A
 * missing header or any failure while parsing or comparing falls back to modified, so the caller
 * serves the full resource.
 */
package org.talleto.addon.composer.helpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for Composer package type
 */
public class ComposerHttpUtils {
    private static final Logger log = LoggerFactory.getLogger(ComposerHttpUtils.class);

    private ComposerHttpUtils() {
        // exists only statics
    }


    public static boolean isResourceModified(HttpServletRequest request, long resourceLastModifiedLong) {
        // default to modified
        String requestIfModifiedSince = request.getHeader("If-Modified-Since");
        if (StringUtils.isBlank(requestIfModifiedSince)) {
            return true;
        }
        try {
            // Parses the HTTP date format with English day and month names regardless of the
            // server locale. A new SimpleDateFormat is made per call because instances are not
            // thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            Instant requestModifiedSince = sdf.parse(requestIfModifiedSince).toInstant();

            // Header dates carry whole seconds only, so milliseconds are dropped first. Without
            // this, a resource stored at 10.500s would be newer than a header saying 10s and would
            // never be reported as unmodified.
            Instant resourceLastModified = Instant.ofEpochMilli(resourceLastModifiedLong)
                    .truncatedTo(ChronoUnit.SECONDS);
            // If the requested object is modified after request simply return modified
            // i.e the request is older then the stored
            return resourceLastModified.isAfter(requestModifiedSince);
        } catch (Exception e) {
            log.debug("Error while trying to compare If-Modified-Since header({}) with resource last modified date," +
                    " due to: {}", requestIfModifiedSince, e.getMessage());
            log.debug("", e);
            // Any parse error is treated as modified, the same result as a missing header.
            return true;
        }
    }
}
