package org.jalrenor.xray.client.utils;

import java.io.IOException;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.xray.client.exception.XrayLoginException;

/**
 * Decides whether a failed request should be retried after a login failure.
 */
public class RequestRetryHandler implements HttpRequestRetryHandler {

    public RequestRetryHandler() {}

    /**
     * Retry request only once when present XrayLoginException
     *
     * @param exception     the cause of the previous failure
     * @param executionCount the number of times this method has been invoked for this request
     * @param context       the context for the request execution
     * @return whether or not a retry request should be made
     */
    @Override
    public boolean retryRequest(IOException exception, final int executionCount, final HttpContext context) {
        if (exception instanceof XrayLoginException) {
            // HttpClient counts executions from 1, so this permits exactly one retry after the
            // first login failure.
            return executionCount <= 1;
        }
        // Any other IOException, such as a timeout or a reset connection, is never retried.
        return false;
    }
}
