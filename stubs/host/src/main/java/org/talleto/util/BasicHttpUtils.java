// Stand-in for the server core: HTTP status and URL helpers.
package org.talleto.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class BasicHttpUtils {

    private BasicHttpUtils() {
    }

    public static boolean isSuccessfulResponseCode(int status) {
        return status >= 200 && status < 300;
    }

    public static boolean isInSuccessOrRedirectResponseCodeRange(int status) {
        return status >= 200 && status < 400;
    }

    /**
     * The URL with its path and query escaped where they hold characters a URL can't ("a b" becomes "a%20b").
     */
    public static String encodeQuery(String url) {
        try {
            URL parsed = new URL(url);
            return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                    parsed.getPath(), parsed.getQuery(), parsed.getRef()).toASCIIString();
        } catch (java.net.MalformedURLException | URISyntaxException e) {
            throw new IllegalArgumentException("Not a URL: " + url, e);
        }
    }
}
