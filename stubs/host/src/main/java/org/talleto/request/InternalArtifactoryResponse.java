// Stand-in for the server core: the response to an internal request, kept in memory.
package org.talleto.request;

import org.talleto.rest.response.JerseyArtifactoryResponse;

public class InternalArtifactoryResponse extends JerseyArtifactoryResponse {

    /**
     * Whether the request was served (status below 400).
     */
    public boolean isSuccessful() {
        return !isError();
    }

    /**
     * The length of the content sent, -1 when none was set.
     */
    public long getContentLength() {
        String length = getHeaders().get(javax.ws.rs.core.HttpHeaders.CONTENT_LENGTH);
        return length == null ? -1 : Long.parseLong(length);
    }

    /**
     * Keeps the stream's content (read now).
     */
    @Override
    public void sendStream(java.io.InputStream in) throws java.io.IOException {
        try (java.io.InputStream content = in) {
            content.transferTo(getOutputStream());
        }
    }
}
