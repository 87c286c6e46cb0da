// Stand-in for the server core: the response to a request the core serves.
package org.talleto.api.request;

import java.io.IOException;

import org.slf4j.Logger;

public interface ArtifactoryResponse {

    void sendError(int statusCode, String reason, Logger logger) throws IOException;
}
