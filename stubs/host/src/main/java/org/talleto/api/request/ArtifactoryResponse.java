// Stand-in for the server core: the response to a request the core serves.
package org.talleto.api.request;

import java.io.IOException;

import org.slf4j.Logger;

public interface ArtifactoryResponse {

    void sendError(int statusCode, String reason, Logger logger) throws IOException;

    int getStatus();

    void setStatus(int status);

    void setHeader(String name, String value);

    void setContentLength(long length);

    void setContentType(String contentType);

    /**
     * Sends the content; the stream is read to its end and closed.
     */
    void sendStream(java.io.InputStream input) throws IOException;
}
