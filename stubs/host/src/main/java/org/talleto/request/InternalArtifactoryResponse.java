// Stand-in for the server core: the response to an internal request, kept in memory.
package org.talleto.request;

import org.talleto.rest.response.JerseyArtifactoryResponse;

public class InternalArtifactoryResponse extends JerseyArtifactoryResponse {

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
