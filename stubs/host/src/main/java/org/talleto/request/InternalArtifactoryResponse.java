// Stand-in for the server core: the response to an internal request, kept in memory.
package org.talleto.request;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.talleto.api.request.ArtifactoryResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class InternalArtifactoryResponse implements ArtifactoryResponse {

    private int status = 200;
    private String reason;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private long contentLength = -1;
    private String contentType;
    private byte[] content;

    @Override
    public void sendError(int statusCode, String reason, Logger logger) {
        this.status = statusCode;
        this.reason = reason;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void setContentLength(long length) {
        this.contentLength = length;
    }

    public long getContentLength() {
        return contentLength;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public void sendStream(InputStream input) throws IOException {
        try (InputStream in = input) {
            content = IOUtils.toByteArray(in);
        }
    }

    public byte[] getContent() {
        return content;
    }

    public boolean isSuccessful() {
        return status >= 200 && status < 300;
    }
}
