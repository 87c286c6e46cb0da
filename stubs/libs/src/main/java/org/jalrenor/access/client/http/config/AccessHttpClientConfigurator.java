// Stand-in for the maker's access client: builds the HTTP client a service calls another service with.
package org.jalrenor.access.client.http.config;

import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.client.http.HttpBuilder;

public class AccessHttpClientConfigurator {

    private final HttpBuilder builder = new HttpBuilder();

    public AccessHttpClientConfigurator host(String url) {
        builder.host(url);
        return this;
    }

    public AccessHttpClientConfigurator connectionTimeout(int millis) {
        builder.connectionTimeout(millis);
        return this;
    }

    public AccessHttpClientConfigurator socketTimeout(int millis) {
        builder.socketTimeout(millis);
        return this;
    }

    public AccessHttpClientConfigurator defaultMaxConnectionsPerHost(int max) {
        builder.maxConnectionsPerRoute(max);
        return this;
    }

    public AccessHttpClientConfigurator maxTotalConnections(int max) {
        builder.maxTotalConnections(max);
        return this;
    }

    public AccessHttpClientConfigurator connectionPoolTimeToLive(int seconds) {
        builder.connectionPoolTTL(seconds);
        return this;
    }

    public AccessHttpClientConfigurator retry(int count) {
        builder.retry(count);
        return this;
    }

    public AccessHttpClientConfigurator userAgent(String userAgent) {
        builder.userAgent(userAgent);
        return this;
    }

    public CloseableHttpClient getClient() {
        return builder.build();
    }
}
