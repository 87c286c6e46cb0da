// Stand-in for the server core: serves a download request from a local, remote or virtual repository.
package org.talleto.api.request;

import java.io.IOException;

public interface DownloadService {

    void process(InternalArtifactoryRequest request, ArtifactoryResponse response) throws IOException;
}
