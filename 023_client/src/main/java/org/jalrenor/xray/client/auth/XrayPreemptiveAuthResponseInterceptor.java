/*
 * Watches responses for HTTP 401, clears the token in its credentials object, and turns that
 * response into an XrayLoginException.
 */
package org.jalrenor.xray.client.auth;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.protocol.HttpContext;
import org.jalrenor.xray.client.exception.XrayLoginException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This interceptor is used to intercept failed authentication responses and reset the auth token,
 * so that a new one is generated for the next request.
 */
public class XrayPreemptiveAuthResponseInterceptor extends XrayAuthInterceptorBase implements HttpResponseInterceptor
{

    private static final Logger log = LoggerFactory.getLogger(XrayPreemptiveAuthResponseInterceptor.class);

    public XrayPreemptiveAuthResponseInterceptor(TokenCredentials tokenCredentials) {
        super(tokenCredentials);
    }

    @Override
    public void process(HttpResponse response, HttpContext context) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        int statusCode = statusLine.getStatusCode();
        // Only 401 is handled; 403 and other error statuses pass through untouched.
        if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
            log.debug("Failed to login to Xray , generating new access token");
            // The token is cleared before the throw, so the next request finds it null and
            // generates a new one even though this request fails.
            resetToken();
            throw new XrayLoginException(statusLine.getStatusCode() + ":" + statusLine.getReasonPhrase());
        }
    }

    private void resetToken() {
        // Null is the state getOrGenerateToken in the request interceptor tests first.
        tokenCredentials.setToken(null);
    }
}
