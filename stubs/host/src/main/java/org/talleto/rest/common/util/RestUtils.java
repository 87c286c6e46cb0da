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

    /**
     * The repository path of a REST path "repo-key/some/path" (slashes around it dropped).
     */
    public static org.talleto.repo.RepoPath calcRepoPathFromRequestPath(String path) {
        String trimmed = org.apache.commons.lang.StringUtils.strip(path == null ? "" : path, "/");
        int slash = trimmed.indexOf('/');
        return slash < 0 ? org.talleto.repo.RepoPathFactory.create(trimmed, "")
                : org.talleto.repo.RepoPathFactory.create(trimmed.substring(0, slash), trimmed.substring(slash + 1));
    }

    /**
     * The URL an item is downloaded from (<server>/<repo>/<path>).
     */
    public static String buildDownloadUri(HttpServletRequest request, String repoKey, String path) {
        return HttpUtils.getServletContextUrl(request) + "/" + repoKey + "/" + path;
    }

    /**
     * The URL of an item's storage info (<server>/api/storage/<repo>/<path>).
     */
    public static String buildStorageInfoUri(HttpServletRequest request, String repoKey, String path) {
        return getRestApiUrl(request) + "/storage/" + repoKey + (path == null || path.isEmpty() ? "" : "/" + path);
    }

    /**
     * The URL of a build run's info (<server>/api/build/<name>/<number>, both URL-encoded).
     */
    public static String getBuildInfoHref(HttpServletRequest request, String buildName, String buildNumber) {
        return getRestApiUrl(request) + "/build/"
                + java.net.URLEncoder.encode(buildName, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20")
                + "/" + java.net.URLEncoder.encode(buildNumber, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }
}
