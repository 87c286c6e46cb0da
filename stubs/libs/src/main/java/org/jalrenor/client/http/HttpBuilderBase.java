// Stand-in for the maker's HTTP client library: the base of its HTTP client builders (Apache HttpClient 4), with the host that relative request URIs go to, pool, timeouts, proxy and interceptors.
package org.jalrenor.client.http;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jalrenor.client.http.model.ProxyConfig;

public abstract class HttpBuilderBase<T extends HttpBuilderBase<T>> {

    protected final HttpClientBuilder builder = HttpClientBuilder.create();
    protected final RequestConfig.Builder config = RequestConfig.custom();
    private HttpHost defaultHost;

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /**
     * Requests with a relative URI go to the scheme, host and port of the URL.
     */
    public T hostFromUrl(String url) {
        URI uri = URI.create(url);
        defaultHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        return self();
    }

    public T connectionTimeout(int millis) {
        config.setConnectTimeout(millis);
        return self();
    }

    public T socketTimeout(int millis) {
        config.setSocketTimeout(millis);
        return self();
    }

    /**
     * The pool's size, which is also what one host may take (the client talks to one host).
     */
    public T maxTotalConnections(int max) {
        builder.setMaxConnTotal(max);
        builder.setMaxConnPerRoute(max);
        return self();
    }

    public T connectionPoolTTL(int seconds) {
        builder.setConnectionTimeToLive(seconds, TimeUnit.SECONDS);
        return self();
    }

    public T noRetry() {
        builder.disableAutomaticRetries();
        return self();
    }

    public T userAgent(String userAgent) {
        builder.setUserAgent(userAgent);
        return self();
    }

    public T addRequestInterceptor(HttpRequestInterceptor interceptor) {
        builder.addInterceptorLast(interceptor);
        return self();
    }

    public T addResponseInterceptor(HttpResponseInterceptor interceptor) {
        builder.addInterceptorLast(interceptor);
        return self();
    }

    /**
     * Goes through the proxy, with its credentials (NTLM ones when it has a domain); none when null.
     */
    public T proxy(ProxyConfig proxy) {
        if (proxy != null && StringUtils.isNotBlank(proxy.getHost())) {
            builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
            if (StringUtils.isNotBlank(proxy.getUsername())) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
                        StringUtils.isNotBlank(proxy.getDomain())
                                ? new NTCredentials(proxy.getUsername(), proxy.getPassword(), null, proxy.getDomain())
                                : new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
                builder.setDefaultCredentialsProvider(credentials);
            }
        }
        return self();
    }

    public CloseableHttpClient build() {
        RequestConfig requestConfig = config.build();
        CloseableHttpClient client = builder.setDefaultRequestConfig(requestConfig).build();
        return defaultHost == null ? client : new CloseableHttpClientDecorator(client, requestConfig, defaultHost);
    }
}
