package org.jalrenor.xray.client.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

public class XrayClientHelper {

    private static void updateHeaders(Map<String, String> headers, HttpRequestBase method) {
        // A null or empty map adds nothing and leaves the method unchanged.
        if (headers != null && !headers.isEmpty()) {
            // addHeader appends rather than replaces, so a header already set on the method is
            // sent twice.
            headers.forEach(method::addHeader);
        }
    }

    private static void updateEntity(String payload, HttpEntityEnclosingRequestBase method) throws UnsupportedEncodingException {
        // This StringEntity constructor uses text/plain with the UTF-8 charset.
        method.setEntity(new StringEntity(payload, StandardCharsets.UTF_8));
    }

    public static void updateRequestData(String payload, Map<String, String> headers, HttpEntityEnclosingRequestBase method) throws UnsupportedEncodingException {
        updateHeaders(headers, method);
        // A null payload leaves any entity already on the method untouched.
        if (payload != null) {
            updateEntity(payload, method);
        }
    }

    /**
     * Update only headers of an HTTP method
     * @param headers   headers to update
     * @param method    method to update the headers for
     */
    public static void updateRequestData(Map<String, String> headers, HttpRequestBase method) {
        updateHeaders(headers, method);
    }
}
