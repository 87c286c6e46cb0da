// Stand-in for the server core: the response of an internal request, kept in memory for the caller.
package org.talleto.request;

import java.nio.charset.StandardCharsets;

public class InternalCapturingResponse extends InternalArtifactoryResponse {

    /**
     * The body written, as UTF-8 text.
     */
    public String getResultAsString() {
        return new String(((java.io.ByteArrayOutputStream) getOutputStream()).toByteArray(), StandardCharsets.UTF_8);
    }
}
