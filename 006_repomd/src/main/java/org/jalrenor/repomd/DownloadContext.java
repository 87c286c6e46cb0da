/*
 * Holds the path and the incoming HTTP headers of a download request, together with extra headers
 * added through the chainable header method.
 */
package org.jalrenor.repomd;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

/**
 * A request to download a file from a repository.
 */
public class DownloadContext {

    private final String path;
    private final HttpHeaders httpHeaders;
    /**
     * Keeps insertion order; adding a header with a name already present replaces its value, and
     * getHeaders returns this same map rather than a copy.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();

    public DownloadContext(String path, HttpHeaders httpHeaders) {
        this.path = path;
        this.httpHeaders = httpHeaders;
    }

    /**
     * Adds a header to the download request.
     */
    public DownloadContext header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public String getPath() {
        return path;
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
