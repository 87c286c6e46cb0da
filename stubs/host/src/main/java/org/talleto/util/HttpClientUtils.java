// Stand-in for the server core: helpers over Apache HttpClient.
package org.talleto.util;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpClientUtils {

    private HttpClientUtils() {
    }

    /**
     * A builder from the request's own configuration, else a new one.
     */
    public static RequestConfig.Builder copyOrCreateConfig(HttpClient client, HttpRequestBase method) {
        return method.getConfig() != null ? RequestConfig.copy(method.getConfig()) : RequestConfig.custom();
    }
}
