// Stand-in for the maker's Helm repository-metadata library: the Helm repository routes under
// /api/helm/{repoKey}: index.yaml and the charts (GET), and deploying and deleting charts of a local repository
// (PUT, DELETE).
package org.jalrenor.repomd.helm.rest;

import java.io.InputStream;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.UploadContext;
import org.jalrenor.repomd.helm.HelmWorkContext;
import org.jalrenor.repomd.helm.rest.handler.HelmLocalRepoHandler;
import org.jalrenor.repomd.helm.rest.handler.HelmRepoHandler;
import org.jalrenor.repomd.helm.utils.HelmUtils;

public class HelmSubResource {

    private final Repo<HelmWorkContext> repo;
    private final HelmRepoHandler handler;
    private final HelmRequestContext context;

    public HelmSubResource(@Nonnull Repo<HelmWorkContext> repo, @Nonnull HelmRepoHandler handler,
            HelmRequestContext context) {
        this.repo = Objects.requireNonNull(repo, "repo is required");
        this.handler = Objects.requireNonNull(handler, "handler is required");
        this.context = context;
    }

    /**
     * index.yaml as the repository serves it (a local one its stored index, a remote one the upstream index while it
     * is fresh, a virtual one the index merged from its members); any other file through the repository's handler.
     */
    @GET
    @Path("{path: .+}")
    public Response download(@PathParam("path") String path) {
        Response response = HelmUtils.INDEX_YAML.equals(path)
                ? repo.download(new DownloadContext(path, context == null ? null : context.httpHeaders))
                : handler.download(repo, path, context);
        return response != null ? response : notFound(path);
    }

    /**
     * Deploys a chart (or any file) to a local repository; its index is updated after.
     */
    @PUT
    @Path("{path: .+}")
    public Response deploy(@PathParam("path") String path, InputStream content) {
        if (!(handler instanceof HelmLocalRepoHandler)) {
            return notLocal();
        }
        return repo.upload(new UploadContext(path).content(content));
    }

    /**
     * Deletes a file of a local repository; a chart's entry leaves the index after.
     */
    @DELETE
    @Path("{path: .+}")
    public Response delete(@PathParam("path") String path) {
        if (!(handler instanceof HelmLocalRepoHandler)) {
            return notLocal();
        }
        if (!repo.exists(path)) {
            return notFound(path);
        }
        if (!repo.canWrite(path)) {
            return Response.status(Response.Status.FORBIDDEN).type(MediaType.TEXT_PLAIN_TYPE)
                    .entity("No permission to delete '" + path + "' in " + repo.getId()).build();
        }
        return repo.delete(path) ? Response.noContent().build() : notFound(path);
    }

    private Response notFound(String path) {
        return Response.status(Response.Status.NOT_FOUND).type(MediaType.TEXT_PLAIN_TYPE)
                .entity("'" + path + "' not found in " + repo.getId()).build();
    }

    private Response notLocal() {
        return Response.status(Response.Status.METHOD_NOT_ALLOWED).type(MediaType.TEXT_PLAIN_TYPE)
                .entity("Charts are deployed to and deleted from a local Helm repository; " + repo.getId()
                        + " is not one").build();
    }
}
