/*
 * JAX-RS sub-resource that exposes one Composer repository's endpoints: root metadata, per-package
 * metadata, search, and archive downloads. Each route only binds path and query values and
 * delegates to the handler, together with the repository and request context fixed at
 * construction. All status codes and bodies come from the handler.
 */
package org.jalrenor.repomd.composer.rest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.composer.rest.handler.ComposerRepoHandler;

public class ComposerSubResource {
    private final Repo<ComposerWorkContext> repo;
    private final ComposerRepoHandler handler;
    private final ComposerRequestContext context;

    public ComposerSubResource(Repo<ComposerWorkContext> repo, ComposerRepoHandler handler,
            ComposerRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    @GET
    @Path(ComposerSubResourceConstants.ROOT_METADATA)
    @Produces(MediaType.APPLICATION_JSON)
    public Response rootPackagesJsonMetadata() {
        return handler.getRootMetadata(repo, context);
    }

    /**
     * The lazy-provider route without the "p/" prefix; it goes to the same handler call as
     * packageMetadata. The package name may contain dots and slashes.
     */
    @GET
    @Path("{namespace: [A-Za-z0-9_.-]+}/{packagename: [A-Za-z0-9_./-]+}.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response lazyPackageMetadata(@PathParam("namespace") String namespace,
            @PathParam("packagename") String packageName) {
        return handler.getPackageMetadata(repo, namespace, packageName, context);
    }

    @GET
    @Path("p/{namespace: [A-Za-z0-9_.-]+}/{packagename: [A-Za-z0-9_./-]+}.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response packageMetadata(@PathParam("namespace") String namespace,
            @PathParam("packagename") String packageName) {
        return handler.getPackageMetadata(repo, namespace, packageName, context);
    }

    @GET
    @Path("search.json")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("q") String query, @QueryParam("type") String type,
            @QueryParam("page") int page) {
        return handler.search(repo, query, type, page, context);
    }

    @GET
    @Path("direct-dists/{path: .+\\.(zip|tar|tar\\.gz|rar|phar)}")
    public Response downloadPackage(@PathParam("path") String path) {
        return handler.downloadPackage(repo, path, context);
    }

    /**
     * The type segment may be empty, and the checksum must be exactly 40 hex characters.
     */
    @GET
    @Path("vcs-dists/{type: (tar\\.gz|zip|)}/{user: .+}/{repo: .+}/{checksum: [a-fA-F0-9]{40}}")
    public Response downloadVcsPacakge(@PathParam("type") String type, @PathParam("user") String user,
            @PathParam("repo") String packageRepo,
            @PathParam("checksum") String checksum) {
        // The handler takes user and repo before type, which is not the order they appear in the
        // URL.
        return handler.downloadVcsPackage(repo, user, packageRepo, type, checksum, context);
    }
}
