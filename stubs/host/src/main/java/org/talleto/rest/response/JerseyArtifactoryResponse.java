// Stand-in for the server core: a response of the core's download path turned into a JAX-RS response.
package org.talleto.rest.response;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.talleto.api.request.ArtifactoryResponse;

import javax.ws.rs.core.Response;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class JerseyArtifactoryResponse implements ArtifactoryResponse {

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

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public void setContentLength(long length) {
        this.contentLength = length;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void sendStream(InputStream input) throws IOException {
        try (InputStream in = input) {
            content = IOUtils.toByteArray(in);
        }
    }

    public Response build() {
        Response.ResponseBuilder builder = Response.status(status);
        headers.forEach(builder::header);
        if (contentType != null) {
            builder.type(contentType);
        }
        if (content != null) {
            builder.entity(content);
        } else if (reason != null && status >= 400) {
            builder.entity(reason);
        }
        if (contentLength >= 0) {
            builder.header("Content-Length", contentLength);
        }
        return builder.build();
    }
}
