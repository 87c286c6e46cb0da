/*
 * Keeps one pooled Apache HTTP client for sending PUT, GET, POST and DELETE requests to OAuth
 * provider endpoints. The Spring container must run init before any request method, because the
 * client field stays null until then; destroy closes the pool at shutdown. Each request method
 * builds its request, copies the given headers onto it, attaches a string body to PUT and POST
 * when one is given, and returns the live response. The caller owns that response and must consume
 * and close it to return its connection to the pool.
 */
package org.talleto.addon.sso.oauth.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class OauthProviderRestClient {

    /**
     * The pool holds at most 50 open connections in all and 25 to any single route, so two busy
     * hosts can fill the whole pool between them.
     */
    private static final int MAX_CONNECTION = 50;
    private static final int MAX_CONNECTION_PER_ROUTE = 25;
    private CloseableHttpClient httpclient;

    @PostConstruct
    void init() {
        // Connections that have expired, or have sat idle for more than five seconds, are evicted
        // in the background, so stale sockets are not reused.
        httpclient = HttpClients
                .custom()
                .setMaxConnTotal(MAX_CONNECTION)
                .setMaxConnPerRoute(MAX_CONNECTION_PER_ROUTE)
                .evictExpiredConnections()
                .evictIdleConnections(5, TimeUnit.SECONDS)
                .build();

    }

    public CloseableHttpResponse executePutRequest(String url, String payload, Map<String, String> headers) throws IOException {
        HttpPut httpPut = new HttpPut(url);
        updateHeaders(headers, httpPut);
        if (payload != null) {
            updateEntity(payload, httpPut);
        }
        return httpclient.execute(httpPut);
    }

    public CloseableHttpResponse executeGetRequest(String url, Map<String, String> headers) throws IOException {
        HttpGet httpGet = new HttpGet(url);
        updateHeaders(headers, httpGet);
        return httpclient.execute(httpGet);
    }

    public CloseableHttpResponse executePostRequest(String url, String payload, Map<String, String> headers) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        updateHeaders(headers, httpPost);
        if (payload != null) {
            updateEntity(payload, httpPost);
        }
        return httpclient.execute(httpPost);
    }

    public CloseableHttpResponse executeDeleteRequest(String url, Map<String, String> headers) throws IOException {
        HttpDelete httpDelete = new HttpDelete(url);
        updateHeaders(headers, httpDelete);
        return httpclient.execute(httpDelete);
    }

    private void updateHeaders(Map<String, String> headers, HttpRequestBase method) {
        if (headers != null && !headers.isEmpty()) {
            // addHeader appends rather than replaces; a null or empty map adds no headers.
            headers.forEach(method::addHeader);
        }
    }

    private void updateEntity(String payload, HttpEntityEnclosingRequestBase method) throws UnsupportedEncodingException {
        // No content type or charset is passed, so the library defaults for a plain string entity
        // apply to the body.
        method.setEntity(new StringEntity(payload));
    }

    @PreDestroy
    void destroy() {
        IOUtils.closeQuietly(httpclient);
    }
}
