package com.jalrenor.bintray.pro.client.api;

import com.jalrenor.bintray.client.api.BintrayCallException;
import com.jalrenor.bintray.pro.client.api.handle.ApiHandle;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Client of the license service API. A call the service answers with an error status throws
 * BintrayCallException.
 */
public interface ApiClient extends Closeable {

    HttpResponse get(String uri, Map<String, String> headers) throws BintrayCallException;

    HttpResponse post(String uri, Map<String, String> headers, InputStream content) throws BintrayCallException;

    ApiHandle handle();
}
