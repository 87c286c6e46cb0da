/*
 * Describes one request to an Xray endpoint: a path, an optional body, headers, query parameters
 * and the response model class. A nested builder collects these values, and the query parameters
 * are folded into the URL once, at construction. The Apache request slot is read and written only
 * from this package, so the HTTP layer can attach the concrete request after build().
 */
package org.jalrenor.xray.client.http;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpRequestBase;
import org.jalrenor.xray.client.models.response.XrayResponseBase;

/**
 * Entity that contains the request that needs to be making against a given Xray URL
 */
public class XrayHttpRequest {

    private String url;
    private String payload;
    private Map<String, String> headers;
    private Map<String, String> queryParams;
    private HttpRequestBase request;
    private Class<? extends XrayResponseBase> responseType;

    /**
     * Query parameters are applied only when the map is non-null and non-empty; otherwise the
     * builder's path is used unchanged.
     */
    private XrayHttpRequest(XrayRequestBuilder builder) {
        this.url = builder.url;
        this.payload = builder.payload;
        this.headers = builder.headers;
        this.responseType = builder.responseType;
        this.queryParams = builder.queryParams;
        if (queryParams != null && queryParams.size() > 0) {
            this.url = buildUrl(builder.url, builder.queryParams);
        } else {
            this.url = builder.url;
        }
    }

    /**
     * Appends every entry as key=value followed by '&', then cuts the last character. For example,
     * "/api/v1/artifactViolations" with {new_severities=true} becomes
     * "/api/v1/artifactViolations?new_severities=true". Keys and values are appended as given, and
     * their order follows the map's iteration order.
     */
    private String buildUrl(String url, Map<String, String> queryParams) {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(url).append("?");
        queryParams.forEach((k, v) -> urlBuilder.append(k).append("=").append(v).append("&"));
        String urlBuilderToString = urlBuilder.toString();
        return urlBuilderToString.substring(0, urlBuilderToString.length() - 1);
    }

    public String getUrl() {
        return url;
    }

    public String getPayload() {
        return payload;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    HttpRequestBase getHttpRequest() {
        return request;
    }

    void setRequest(HttpRequestBase request) {
        this.request = request;
    }

    /**
     * The cast is unchecked. T must match the class given to responseType, or the mismatch
     * surfaces as a ClassCastException where the caller uses the value.
     */
    public <T extends XrayResponseBase> Class<T> getResponseType() {
        return (Class<T>) responseType;
    }

    /**
     * Builder class for the request payload
     */
    public static class XrayRequestBuilder {
        private String url;
        private String payload;
        private Map<String, String> headers;
        private Map<String, String> queryParams;
        private Class<? extends XrayResponseBase> responseType;

        public XrayRequestBuilder(String url) {
            this.url = url;
        }

        public XrayRequestBuilder payload(String payload) {
            this.payload = payload;
            return this;
        }

        public XrayRequestBuilder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Creates a map only if none exists; otherwise it writes into the map passed to headers().
         * Calling headers() after this replaces the map and drops Content-Type.
         */
        public XrayRequestBuilder addContentTypeHeader(String contentType) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            headers.put("Content-Type", contentType);
            return this;
        }

        public XrayRequestBuilder queryParams(Map<String, String> queryParams) {
            this.queryParams = queryParams;
            return this;
        }

        public XrayRequestBuilder responseType(Class<? extends XrayResponseBase> responseType) {
            this.responseType = responseType;
            return this;
        }

        public XrayHttpRequest build() {
            return new XrayHttpRequest(this);
        }
    }

}
