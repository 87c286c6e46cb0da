// Stand-in for the maker's Bower repository-metadata library: the Bower registry and Git routes under
// /api/bower/{repoKey}, handed to the repository's handler.
package org.jalrenor.repomd.bower.rest;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.handler.BowerRepoHandler;

public class BowerSubResource {

    private final Repo<BowerWorkContext> repo;
    private final BowerRepoHandler handler;
    private final BowerRequestContext context;

    public BowerSubResource(@Nonnull Repo<BowerWorkContext> repo, @Nonnull BowerRepoHandler handler,
            BowerRequestContext context) {
        this.repo = Objects.requireNonNull(repo, "repo is required");
        this.handler = Objects.requireNonNull(handler, "handler is required");
        this.context = context;
    }

    /**
     * bower info / install: the registry entry of a name.
     */
    @GET
    @Path("packages/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response packageInfo(@PathParam("name") String name) {
        return handler.packageInfo(repo, name);
    }

    /**
     * bower search.
     */
    @GET
    @Path("packages/search/{query}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@PathParam("query") String query) {
        return handler.search(repo, query);
    }

    /**
     * bower register: a form with the name and the Git URL.
     */
    @POST
    @Path("packages")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    public Response register(@FormParam("name") String name, @FormParam("url") String url) {
        return handler.register(repo, name, url);
    }

    /**
     * The Git refs of org/repo, in the format of the Git protocol's ref advertisement.
     */
    @GET
    @Path("refs/{gitOrg}/{gitRepo}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response gitRefs(@PathParam("gitOrg") String gitOrg, @PathParam("gitRepo") String gitRepo) {
        return handler.gitRefs(repo, gitOrg, gitRepo);
    }

    /**
     * The archive of the tag or branch of org/repo that the version (a range or a ref name) picks.
     */
    @GET
    @Path("binaries/{gitOrg}/{gitRepo}/{version: .+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response gitFetchPackage(@PathParam("gitOrg") String gitOrg, @PathParam("gitRepo") String gitRepo,
            @PathParam("version") String version) {
        return handler.gitFetchPackage(repo, gitOrg, gitRepo, version, context);
    }

    @GET
    @Path("tag/{gitOrg}/{gitRepo}/{tag: .+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadTag(@PathParam("gitOrg") String gitOrg, @PathParam("gitRepo") String gitRepo,
            @PathParam("tag") String tag) {
        return handler.downloadTag(repo, context == null ? null : context.httpHeaders, gitOrg, gitRepo, tag);
    }

    @GET
    @Path("branch/{gitOrg}/{gitRepo}/{branch: .+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadBranch(@PathParam("gitOrg") String gitOrg, @PathParam("gitRepo") String gitRepo,
            @PathParam("branch") String branch) {
        return handler.downloadBranch(repo, context == null ? null : context.httpHeaders, gitOrg, gitRepo, branch);
    }

    /**
     * A package archive by its path in the repository.
     */
    @GET
    @Path("download/{filename: .+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response download(@PathParam("filename") String filename) {
        return handler.download(repo, filename, context);
    }
}
