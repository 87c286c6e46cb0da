// Stand-in for the server core: the response to a request the core serves.
package org.talleto.api.request;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;

public interface ArtifactoryResponse {

    void sendError(int statusCode, String reason, Logger logger) throws IOException;

    void setStatus(int statusCode);

    int getStatus();

    void setContentType(String contentType);

    void setContentLength(long length);

    void setLastModified(long lastModified);

    void setHeader(String name, String value);

    OutputStream getOutputStream() throws IOException;

    /**
     * Answers with the stream's content (closed after).
     */
    default void sendStream(java.io.InputStream in) throws IOException {
        try (java.io.InputStream content = in) {
            OutputStream out = getOutputStream();
            content.transferTo(out);
            out.flush();
        }
    }

    /**
     * Answers that the request succeeded (200).
     */
    default void sendSuccess() {
        setStatus(200);
    }
}
