// Stand-in for the server core: HTTP helpers.
package org.talleto.util;

import java.nio.charset.StandardCharsets;

public abstract class HttpUtils {

    private static final String ALLOWED =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    /**
     * Percent-encodes (UTF-8) every character of the URL that may not stand in a URL as it is.
     */
    public static String encodeQuery(String url) {
        StringBuilder out = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (b >= 0 && ALLOWED.indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return out.toString();
    }

    /**
     * scheme://host[:port]/context of the request, with no trailing slash.
     */
    public static String getServletContextUrl(javax.servlet.http.HttpServletRequest request) {
        int port = request.getServerPort();
        boolean defaultPort = ("http".equals(request.getScheme()) && port == 80)
                || ("https".equals(request.getScheme()) && port == 443);
        return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port)
                + request.getContextPath();
    }

    /**
     * The URL of the REST API: the servlet context URL followed by "/api/".
     */
    public static String getRestApiUrl(javax.servlet.http.HttpServletRequest request) {
        return getServletContextUrl(request) + "/api/";
    }

    /**
     * An absolute http(s) URL with a host.
     */
    public static boolean isValidUrl(String url) {
        try {
            java.net.URI uri = new java.net.URI(url);
            return uri.getScheme() != null && uri.getScheme().matches("(?i)https?") && uri.getHost() != null;
        } catch (java.net.URISyntaxException | NullPointerException e) {
            return false;
        }
    }

    public static boolean isRedirectionResponseCode(int statusCode) {
        return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
    }
}
