/*
 * Preconfigures the shared HTTP builder for Xray traffic with compression off, up to 20 redirects
 * with circular ones allowed, and a hook for a retry handler.
 */
package org.jalrenor.xray.client.http;

import org.apache.http.client.HttpRequestRetryHandler;
import org.jalrenor.client.http.HttpBuilderBase;

public class XrayHttpClientConfigurator extends HttpBuilderBase<XrayHttpClientConfigurator> {
    public XrayHttpClientConfigurator() {
        builder.disableContentCompression();
        config.setMaxRedirects(20);
        config.setCircularRedirectsAllowed(true);
    }

    /**
     * Returns this so the call can sit in the fluent chain with the inherited builder methods.
     */
    public XrayHttpClientConfigurator setRetryHandler(HttpRequestRetryHandler retryHandler){
        builder.setRetryHandler(retryHandler);
        return this;
    }
}
