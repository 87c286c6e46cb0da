/*
 * Forwards HTTP requests to a wrapped client and does nothing else; execute and executeMethod are
 * the same call. This abstract class does not implement close, so each subclass decides what
 * closing means.
 */
package org.talleto.addon.replication.core.context;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.repo.http.CloseableHttpExecute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteRequestExecutor implements CloseableHttpExecute, Closeable {
    private final CloseableHttpExecute httpClient;

    private static final Logger log = LoggerFactory.getLogger(RemoteRequestExecutor.class);

    public RemoteRequestExecutor(CloseableHttpExecute httpClient) {
        this.httpClient = httpClient;
    }

    @Override
    public CloseableHttpResponse executeMethod(HttpRequestBase method) throws IOException {
        // A null client is tolerated: the request is not sent and null is returned, so callers
        // must check for null before reading a response.
        if (this.httpClient == null) {
            log.warn("Provided with null client - ignore execute method (return null).");
            return null;
        }

        return this.httpClient.executeMethod(method);
    }

    public CloseableHttpResponse execute(HttpRequestBase method) throws IOException {
        return this.executeMethod(method);
    }
}
