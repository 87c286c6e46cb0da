// Stand-in for the server core: builds the HTTP clients the server uses for outgoing calls.
package org.talleto.util;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.talleto.descriptor.repo.ProxyDescriptor;

public class HttpClientConfigurator {

    private final HttpClientBuilder builder = HttpClientBuilder.create();
    private final RequestConfig.Builder config = RequestConfig.custom();
    private HttpHost defaultHost;

    /**
     * The name the client's connection pool is known under (the stand-in registers no JMX bean).
     */
    public HttpClientConfigurator registerMBean(String name) {
        return this;
    }

    /**
     * The host that requests without one go to.
     */
    public HttpClientConfigurator hostFromUrl(String url) {
        if (url != null) {
            java.net.URI uri = java.net.URI.create(url);
            defaultHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        }
        return this;
    }

    public HttpClientConfigurator disableGzipResponse() {
        builder.disableContentCompression();
        return this;
    }

    public HttpClientConfigurator maxTotalConnections(int max) {
        builder.setMaxConnTotal(max);
        return this;
    }

    public HttpClientConfigurator maxConnectionsPerRoute(int max) {
        builder.setMaxConnPerRoute(max);
        return this;
    }

    public HttpClientConfigurator connectionTimeout(int millis) {
        config.setConnectTimeout(millis);
        return this;
    }

    public HttpClientConfigurator socketTimeout(int millis) {
        config.setSocketTimeout(millis);
        return this;
    }

    public HttpClientConfigurator retry(int count, boolean requestSentRetryEnabled) {
        builder.setRetryHandler(new DefaultHttpRequestRetryHandler(count, requestSentRetryEnabled));
        return this;
    }

    public HttpClientConfigurator proxy(ProxyDescriptor proxy) {
        builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
        return this;
    }

    public CloseableHttpClient build() {
        RequestConfig requestConfig = config.build();
        return new org.jalrenor.client.http.CloseableHttpClientDecorator(
                builder.setDefaultRequestConfig(requestConfig).build(), requestConfig, defaultHost);
    }
}
