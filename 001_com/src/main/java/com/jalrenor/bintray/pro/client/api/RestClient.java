/*
 * Declares an HTTP client that sends GET and POST requests with per-call headers, reports failures
 * as ApiException, supplies a LicenseKeyService and must be closed after use.
 */
package com.jalrenor.bintray.pro.client.api;

import com.jalrenor.bintray.pro.client.api.exception.ApiException;
import com.jalrenor.bintray.pro.client.api.handle.LicenseKeyService;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface RestClient extends Closeable {

    HttpResponse get(final String uri, final Map<String, String> headers) throws ApiException;

    HttpResponse post(final String uri, final Map<String, String> headers, final InputStream is)
            throws ApiException;

    LicenseKeyService getHandle();
}
