package org.jalrenor.xray.client.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Sends requests to Xray. The typed calls read the answer into the request's response type, with Xray's errors as
 * a failed status on it; postWithDirectResponse hands over the open response, which the caller must close.
 */
public interface XrayHttpClient {

    <T extends XrayResponseBase> T get(XrayHttpRequest request) throws IOException;

    <T extends XrayResponseBase> T put(XrayHttpRequest request) throws IOException;

    <T extends XrayResponseBase> T post(XrayHttpRequest request) throws IOException;

    <T extends XrayResponseBase> T delete(XrayHttpRequest request) throws IOException;

    CloseableHttpResponse postWithDirectResponse(XrayHttpRequest request) throws IOException;

    void close();
}
