// Stand-in for the maker's Helm repository-metadata library: serves the files a local Helm repository stores.
package org.jalrenor.repomd.helm.rest.handler;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.helm.HelmWorkContext;
import org.jalrenor.repomd.helm.rest.HelmRequestContext;

public class HelmLocalRepoHandler implements HelmRepoHandler {

    /**
     * The stored file, 404 when there is none, 403 when the caller may not read it.
     */
    @Override
    public Response download(Repo<HelmWorkContext> repo, String filePath, HelmRequestContext requestContext) {
        if (!repo.exists(filePath)) {
            return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity("'" + filePath + "' not found in " + repo.getId()).build();
        }
        if (!repo.canRead(filePath)) {
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity("No permission to read '" + filePath + "' in " + repo.getId()).build();
        }
        return repo.download(new DownloadContext(filePath, requestContext == null ? null : requestContext.httpHeaders));
    }
}
