// Stand-in for the server core: the response to an internal request, kept in memory.
package org.talleto.request;

import org.talleto.rest.response.JerseyArtifactoryResponse;

public class InternalArtifactoryResponse extends JerseyArtifactoryResponse {
}
