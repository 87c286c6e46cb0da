// Stand-in for the online license service: no request leaves this machine, and every call is refused as the
// service refuses a licence it does not know (404).
package com.jalrenor.bintray.pro.client.api;

import com.jalrenor.bintray.client.api.BintrayCallException;
import com.jalrenor.bintray.pro.client.api.handle.ApiHandle;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;

public class ApiClientFactory {

    public static ApiClient create(CloseableHttpClient httpClient, String baseUrl, int socketTimeout,
            int connectionTimeout) {
        return new ApiClient() {
            @Override
            public HttpResponse get(String uri, Map<String, String> headers) throws BintrayCallException {
                throw new BintrayCallException(404, "Not Found", "The license service refused GET " + uri);
            }

            @Override
            public HttpResponse post(String uri, Map<String, String> headers, InputStream content)
                    throws BintrayCallException {
                throw new BintrayCallException(404, "Not Found", "The license service refused POST " + uri);
            }

            @Override
            public ApiHandle handle() {
                return new ApiHandle(this);
            }

            @Override
            public void close() {
            }
        };
    }
}
