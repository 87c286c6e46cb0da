/*
 * Normalizes a remote base URL into a site URL and an "/api/" URL, builds one pooled,
 * authenticated HTTP client from these details, and runs GET requests whose outcome is written to
 * a shared status holder. Callers pass an OnSuccess callback that runs only on a 200 response. The
 * response is closed right after the callback returns, so the callback must read what it needs
 * inside. close() releases the stored client once the caller is done with it.
 */
package org.talleto.ha.replication;

import java.io.Closeable;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.spring.InternalContextHelper;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds ha replication connection details used by HA Replication Tasks, together with the HTTP-Client created
 * from them.
 */
public class HaConnectionDetails implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(HaConnectionDetails.class);

    public final BasicStatusHolder statusHolder;
    public final String url;
    public final String apiUrl;
    public final String user;
    public final String password;
    public final ProxyDescriptor proxyDescriptor;
    public final CloseableHttpClient client;

    public HaConnectionDetails(String url, String user, String password, int useProxy,
            BasicStatusHolder statusHolder) {
        this.statusHolder = statusHolder;
        if (!url.endsWith("/")) {
            url = url + "/";
        }
        if (!url.endsWith("/api/")) {
            this.url = url;
            this.apiUrl = url + "api/";
        } else {
            this.url = url.substring(0, url.length() - 4);
            this.apiUrl = url;
        }

        this.user = user;
        this.password = password;

        // Any nonzero value selects the default proxy from the central configuration; zero means a
        // direct connection.
        if (useProxy != 0) {
            proxyDescriptor = InternalContextHelper.get().getCentralConfig()
                    .getDescriptor().getDefaultProxy();
        } else {
            proxyDescriptor = null;
        }
        // Built last because createHTTPClient reads proxyDescriptor, url, user and password, which
        // must already be assigned.
        this.client = createHTTPClient();

    }

    /**
     * Each call builds a new client with a 10 s connect timeout, a 120 s socket timeout, a pool of
     * 50 connections per route and in total, and one retry.
     */
    public CloseableHttpClient createHTTPClient() {
        return new HttpClientConfigurator()
                .registerMBean(HaConnectionDetails.class.getSimpleName())
                .proxy(proxyDescriptor)
                .hostFromUrl(url)
                .connectionTimeout(10000)
                .socketTimeout(120000)
                .maxConnectionsPerRoute(50)
                .maxTotalConnections(50)
                .retry(1, false)
                .authentication(user, password)
                .build();
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(client);
    }


    /**
     * apiPath is appended with no separator, so it should not start with "/".
     */
    public void callGetRemoteApi(String apiPath, String acceptType, boolean notFoundOk, OnSuccess exec) {
        callGetRemoteUri(apiUrl + apiPath, acceptType, notFoundOk, exec);
    }

    /**
     * Reports nothing through a return value or exception: every outcome goes to statusHolder. A
     * 404 with notFoundOk is logged at debug level. Any other non-200 code, including other 2xx
     * codes, is recorded as an error.
     */
    public void callGetRemoteUri(String uri, String acceptType, boolean notFoundOk, OnSuccess exec) {
        CloseableHttpResponse response = null;
        try {
            HttpGet getMethod = new HttpGet(HttpUtils.encodeQuery(uri));
            if (acceptType != null) {
                getMethod.addHeader("Accept", acceptType);
            }
            response = client.execute(getMethod);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                if (notFoundOk && statusCode == HttpStatus.SC_NOT_FOUND) {
                    statusHolder.setDebug("Resource '" + uri + "' does not exists. Reason: " +
                            response.getStatusLine().getReasonPhrase(), statusCode, log);
                } else {
                    statusHolder.error(
                            "Could not retrieve '" + uri + "' due to: " +
                                    response.getStatusLine().getReasonPhrase(), statusCode, log);
                }
                // The callback is skipped for every non-200 status.
                return;
            }
            statusHolder.setDebug("Received 200 for '" + uri + "'", statusCode, log);
            exec.doOnSuccess(response);
        } catch (Exception e) {
            // Failures from execute and from the callback alike are recorded as a 500 error.
            statusHolder.error("Could not execute '" + uri + "' due to " + e.getMessage(),
                    HttpStatus.SC_INTERNAL_SERVER_ERROR, e, log);
        } finally {
            // response is still null if execute threw, and closeQuietly tolerates that.
            IOUtils.closeQuietly(response);
        }
    }

    public interface OnHeadSuccess {
        void doOnSuccess(HttpHead response) throws Exception;
    }

    /**
     * Receives the 200 response. Anything it throws is recorded as an error by callGetRemoteUri.
     */
    public interface OnSuccess {
        void doOnSuccess(CloseableHttpResponse response) throws Exception;
    }

}
