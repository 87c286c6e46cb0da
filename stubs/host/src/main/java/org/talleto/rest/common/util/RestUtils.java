// Stand-in for the server core: helpers of its REST API.
package org.talleto.rest.common.util;

import javax.servlet.http.HttpServletRequest;

import org.talleto.util.HttpUtils;

public abstract class RestUtils {

    private RestUtils() {
    }

    /**
     * The URL of the REST API as the request reached the server, e.g. http://127.0.0.1:8081/api (no trailing slash).
     */
    public static String getRestApiUrl(HttpServletRequest request) {
        return HttpUtils.getServletContextUrl(request) + "/api";
    }

    /**
     * The time (milliseconds) as ISO-8601 with milliseconds and the zone offset, e.g. 2024-01-02T03:04:05.006Z.
     */
    public static String toIsoDateString(long time) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
                .format(java.time.Instant.ofEpochMilli(time).atZone(java.time.ZoneOffset.UTC));
    }

    public static String toIsoDateString(Long time) {
        return time == null ? null : toIsoDateString(time.longValue());
    }

    /**
     * The time (milliseconds) of an ISO-8601 date.
     */
    public static long fromIsoDateString(String date) {
        return java.time.OffsetDateTime.parse(date).toInstant().toEpochMilli();
    }

    /**
     * The URI of a user, group or permission target in the security REST API (the name URL-encoded).
     */
    public static String buildSecurityInfoUri(HttpServletRequest request, String entityType, String entityKey)
            throws java.io.UnsupportedEncodingException {
        return getRestApiUrl(request) + "/security/" + entityType + "/"
                + java.net.URLEncoder.encode(entityKey, "UTF-8").replace("+", "%20");
    }
}
