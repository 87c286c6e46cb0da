package com.jalrenor.bintray.pro.client.api;

import com.jalrenor.bintray.pro.client.api.handle.RestClientImpl;

import org.apache.http.impl.client.CloseableHttpClient;

public class RestClientFactory {

    /**
     * Creates new Bintray Rest Client
     *
     * @param underlying Underlying Http CLient
     * @param baseUrl Base URL used to communicate with the remote API
     * @param socketTimeout Socket Read TimeOut (not used)
     * @param connectionTimeout HTTP Connection Timeout (not used)
     * @return a RestClient instance
     */
    public static RestClient create(final CloseableHttpClient underlying,
                                    final String baseUrl,
                                    final int socketTimeout,
                                    final int connectionTimeout) {
        // Only the HTTP client and base URL are passed on. Both timeout arguments are dropped, so
        // any timeouts come from how the underlying client was built.
        return new RestClientImpl(underlying, baseUrl);
    }
}
