// Stand-in for the server core: request headers it knows (those the parts name).
package org.talleto.api.request;

public final class ArtifactoryHeaders {
    /**
     * The headers of a curation check that a download hands on to the remote's upstream.
     */
    public static final String[] CURATION_HEADERS = {"X-Curation-Requester", "X-Curation-Package-Manager"};

    private ArtifactoryHeaders() {
    }
}
