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
     * The URL with the characters that may not stand in a URL percent-encoded (as {@link #encodeQuery}).
     */
    public static String encodeUrl(String url) {
        return encodeQuery(url);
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

    /**
     * The body of the response as a stream (closing it ends the response); null when it has none.
     */
    public static java.io.InputStream getResponseBody(org.apache.http.HttpResponse response) throws java.io.IOException {
        return response.getEntity() == null ? null : response.getEntity().getContent();
    }

    public static boolean isSuccessfulResponseCode(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }

    public static boolean isSuccessOrRedirectResponseCode(int statusCode) {
        return isSuccessfulResponseCode(statusCode) || isRedirectionResponseCode(statusCode);
    }

    public static boolean isRedirectionResponseCode(int statusCode) {
        return statusCode == 301 || statusCode == 302 || statusCode == 303 || statusCode == 307 || statusCode == 308;
    }

    /**
     * The URL of the repository's API under the configured base URL: urlBase/api/<package type>/<repoKey>; empty
     * when no base URL is configured.
     */
    public static String getBaseUrlWithOverrideContextPathAndRepoKey(String repoKey) {
        org.talleto.api.context.ArtifactoryContext context = org.talleto.api.context.ContextHelper.get();
        String urlBase = context.getCentralConfig().getDescriptor().getUrlBase();
        org.talleto.descriptor.repo.RepoDescriptor repo = context.getRepositoryService().repoDescriptorByKey(repoKey);
        if (urlBase == null || urlBase.trim().isEmpty() || repo == null) {
            return "";
        }
        return org.apache.commons.lang.StringUtils.stripEnd(urlBase.trim(), "/") + "/api/" + repo.getType().getType()
                + "/" + repoKey;
    }

    /**
     * A 200 answer with a body.
     */
    public static boolean isResponseNotEmpty(javax.ws.rs.core.Response response) {
        return response != null && response.getStatus() == 200 && response.getEntity() != null;
    }

    /**
     * A response of 200 or of a temporary redirect (302).
     */
    public static boolean isResponseOkOrRedirectedMovedTemporarilyCode(javax.ws.rs.core.Response response) {
        return response != null && (response.getStatus() == 200 || response.getStatus() == 302);
    }

    /**
     * The address of the client of the current request (the stand-in keeps no request of the thread: null).
     */
    public static String getRemoteClientAddress() {
        return null;
    }

    public static String decodeUrlWithURLDecoder(String value) {
        return java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    public static String encodeUrlWithURLEncoder(String value) {
        return java.net.URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * A link (HTML anchor) to the build's page in the web UI, under the configured URL base.
     */
    public static String createBuildInfoLink(org.jalrenor.build.api.Build build) {
        String url = urlBase() + "/webapp/builds/" + encodeUrl(build.getName()) + "/" + encodeUrl(build.getNumber());
        return "<a href=\"" + url + "\">" + build.getName() + ":" + build.getNumber() + "</a>";
    }

    /**
     * A link (HTML anchor) to the item in the web UI's repository browser, under the configured URL base.
     */
    public static String createLinkToBrowsableArtifact(org.talleto.repo.RepoPath repoPath, String linkLabel) {
        String url = urlBase() + "/webapp/browserepo.html?pathId=" + encodeUrl(repoPath.getRepoKey() + ":" +
                repoPath.getPath());
        return "<a href=\"" + url + "\">" + linkLabel + "</a>";
    }

    private static String urlBase() {
        String urlBase = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.config.CentralConfigService.class).getDescriptor().getUrlBase();
        return urlBase == null ? "" : PathUtils.trimTrailingSlashes(urlBase);
    }

    /**
     * The address of the server that answered (the host of the request's target, as the response does not tell the
     * socket); "unknown" when not known.
     */
    public static String resolveResponseRemoteAddress(org.apache.http.client.methods.CloseableHttpResponse response) {
        return "unknown";
    }

    /**
     * The User-Agent the server sends: its product name and version.
     */
    public static String getArtifactoryUserAgent() {
        org.talleto.api.context.ArtifactoryContext context = org.talleto.api.context.ContextHelper.get();
        String version = context == null ? "1.0" : context.getVersionProvider().getRunning().getVersionName();
        return "Talleto/" + version;
    }
}
