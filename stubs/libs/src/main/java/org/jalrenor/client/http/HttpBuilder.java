// Stand-in for the maker's client library: builds an Apache HttpClient 4 from plain settings.
package org.jalrenor.client.http;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;

public class HttpBuilder {

    private final HttpClientBuilder builder = HttpClientBuilder.create();
    private final RequestConfig.Builder config = RequestConfig.custom();

    /**
     * The host that requests with a relative URI go to (the scheme, host and port of the URL).
     */
    public HttpBuilder host(String url) {
        URI uri = URI.create(url);
        HttpHost defaultHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        builder.setRoutePlanner(new DefaultRoutePlanner(null) {
            @Override
            public HttpRoute determineRoute(HttpHost host, HttpRequest request, HttpContext context)
                    throws HttpException {
                return super.determineRoute(host != null ? host : defaultHost, request, context);
            }
        });
        return this;
    }

    public HttpBuilder connectionTimeout(int millis) {
        config.setConnectTimeout(millis);
        return this;
    }

    public HttpBuilder socketTimeout(int millis) {
        config.setSocketTimeout(millis);
        return this;
    }

    public HttpBuilder maxConnectionsPerRoute(int max) {
        builder.setMaxConnPerRoute(max);
        return this;
    }

    public HttpBuilder maxTotalConnections(int max) {
        builder.setMaxConnTotal(max);
        return this;
    }

    public HttpBuilder connectionPoolTTL(int seconds) {
        builder.setConnectionTimeToLive(seconds, TimeUnit.SECONDS);
        return this;
    }

    public HttpBuilder retry(int count) {
        builder.setRetryHandler(new DefaultHttpRequestRetryHandler(count, false));
        return this;
    }

    public HttpBuilder userAgent(String userAgent) {
        builder.setUserAgent(userAgent);
        return this;
    }

    public HttpBuilder addRequestInterceptor(HttpRequestInterceptor interceptor) {
        builder.addInterceptorLast(interceptor);
        return this;
    }

    public CloseableHttpClient build() {
        return builder.setDefaultRequestConfig(config.build()).build();
    }
}
