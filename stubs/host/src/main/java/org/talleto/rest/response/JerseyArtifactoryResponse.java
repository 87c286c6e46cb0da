// Stand-in for the server core: a core response collected in memory and turned into a JAX-RS response (streamed).
package org.talleto.rest.response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.talleto.api.request.ArtifactoryResponse;
import org.slf4j.Logger;

public class JerseyArtifactoryResponse implements ArtifactoryResponse {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private int status = 200;
    private String contentType;
    private String errorMessage;
    private java.util.Date lastModified;
    /**
     * A body streamed to the client as it is read, instead of the collected output.
     */
    private javax.ws.rs.core.StreamingOutput streamedBody;

    @Override
    public void sendError(int statusCode, String reason, Logger logger) {
        status = statusCode;
        errorMessage = reason;
        if (logger != null) {
            logger.debug("Sending error {}: {}", statusCode, reason);
        }
    }

    @Override
    public void setStatus(int statusCode) {
        status = statusCode;
    }

    @Override
    public int getStatus() {
        return status;
    }

    /**
     * Whether the status is an error (400 or more).
     */
    public boolean isError() {
        return status >= 400;
    }

    @Override
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public void setContentLength(long length) {
        headers.put(HttpHeaders.CONTENT_LENGTH, String.valueOf(length));
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = new java.util.Date(lastModified);
    }

    @Override
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * Answers with the stream's content, copied to the client as it is read.
     */
    public void sendStream(java.io.InputStream in) throws IOException {
        streamedBody = output -> {
            try (java.io.InputStream body = in) {
                body.transferTo(output);
            }
        };
    }

    /**
     * Answers with a folder's archive, written to the client by the result itself.
     */
    public void sendStreamWithDelegation(org.talleto.api.download.FolderDownloadResult result) {
        streamedBody = result::accept;
    }

    /**
     * Drops the body collected so far.
     */
    public void release() {
        out.reset();
        streamedBody = null;
    }

    public Response build() {
        Response.ResponseBuilder builder = Response.status(status);
        if (errorMessage != null) {
            return builder.entity(errorMessage).type("text/plain").build();
        }
        headers.forEach((name, value) -> {
            if (!HttpHeaders.CONTENT_LENGTH.equals(name)) {
                builder.header(name, value);
            }
        });
        if (contentType != null) {
            builder.type(contentType);
        }
        if (lastModified != null) {
            builder.lastModified(lastModified);
        }
        if (streamedBody != null) {
            return builder.entity(streamedBody).build();
        }
        // the content is streamed to the client, as the core's download response does
        byte[] content = out.toByteArray();
        if (headers.containsKey(HttpHeaders.CONTENT_LENGTH)) {
            // the length of what is sent
            builder.header(HttpHeaders.CONTENT_LENGTH, String.valueOf(content.length));
        }
        return builder.entity((javax.ws.rs.core.StreamingOutput) output -> output.write(content)).build();
    }

    /**
     * The headers set on the response.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The length given with setContentLength; -1 when none was.
     */
    public long getContentLength() {
        String length = headers.get(HttpHeaders.CONTENT_LENGTH);
        return length == null ? -1 : Long.parseLong(length);
    }
}
