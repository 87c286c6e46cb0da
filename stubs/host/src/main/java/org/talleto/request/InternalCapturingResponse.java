// Stand-in for the server core: the response to an internal request, its body kept to be read as text.
package org.talleto.request;

import java.nio.charset.StandardCharsets;

public class InternalCapturingResponse extends InternalArtifactoryResponse {

    public String getResultAsString() {
        Object entity = build().getEntity();
        return entity instanceof byte[] ? new String((byte[]) entity, StandardCharsets.UTF_8) : null;
    }
}
