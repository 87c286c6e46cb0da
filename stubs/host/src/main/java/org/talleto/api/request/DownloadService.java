// Stand-in for the server core: serves a repository item (from storage, or fetched through a remote repository).
package org.talleto.api.request;

import java.io.IOException;

public interface DownloadService {

    void process(ArtifactoryRequest request, ArtifactoryResponse response) throws IOException;
}
