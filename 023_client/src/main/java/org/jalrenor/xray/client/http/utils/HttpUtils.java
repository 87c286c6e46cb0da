/*
 * Derives the context path of the Xray base URL and joins it with a request's path to form the URI
 * that gets executed.
 */
package org.jalrenor.xray.client.http.utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.xray.client.http.XrayHttpRequest;

public class HttpUtils {
    private HttpUtils() {
    }

    public static String getUrlContextPath(String url) {
        try {
            return new URL(url).getPath();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Cannot parse the url: " + url, e);
        }
    }

    public static String getRequestUrl(XrayHttpRequest xrayRequest, String requestContextPath) {
        String uri = xrayRequest.getUrl();
        String path = PathUtils.trimSlashes(requestContextPath);
        // When the processed context path is blank, the request path, including any query string,
        // is returned unchanged.
        if (StringUtils.isNotBlank(path)) {
            return "/" + path + uri;
        }

        return uri;
    }
}
