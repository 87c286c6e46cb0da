// Stand-in for the maker's HTTP client library: an HTTP client that keeps its default request settings and, for
// requests without a host, a default host.
package org.jalrenor.client.http;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class CloseableHttpClientDecorator extends CloseableHttpClient {

    private final CloseableHttpClient delegate;
    private final RequestConfig defaultRequestConfig;
    private final HttpHost defaultHost;

    public CloseableHttpClientDecorator(CloseableHttpClient delegate, RequestConfig defaultRequestConfig,
            HttpHost defaultHost) {
        this.delegate = delegate;
        this.defaultRequestConfig = defaultRequestConfig;
        this.defaultHost = defaultHost;
    }

    public RequestConfig getDefaultRequestConfig() {
        return defaultRequestConfig;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(target != null ? target : defaultHost, request, context);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public HttpParams getParams() {
        return delegate.getParams();
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }
}
