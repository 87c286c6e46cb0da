package org.talleto.addon.cocoapods.rest.resource;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;
import org.talleto.addon.cocoapods.rest.handler.CocoaPodsRepoHandler;

/**
 * Per-repository resource returned by CocoaPodsResource. The "index" and "pod" paths hand off to
 * child resources sharing this repo key, handler and context.
 */
@RolesAllowed({"admin", "user"})
public class CocoaPodsSubResource {

    private final String repoKey;
    private final CocoaPodsRepoHandler handler;
    private CocoaPodsRequestContext context;

    CocoaPodsSubResource(String repoKey, CocoaPodsRepoHandler handler, CocoaPodsRequestContext context) {
        this.repoKey = repoKey;
        this.handler = handler;
        this.context = context;
    }

    /**
     * Return the CocoaPodsRegistrySubResource in order to handle packages requests.
     *
     * @return {@link CocoaPodsRegistrySubResource} for handling packages requests.
     */
    @Path(CocoaPodsResourceConstants.PATH_INDEX)
    public CocoaPodsRegistrySubResource handlePackages() {
        // A new child is built on every call. It holds no state beyond the three shared values.
        return new CocoaPodsRegistrySubResource(repoKey, handler, context);
    }

    /**
     * Return the CocoaPodsBinariesSubResource in order to handle binaries requests.
     *
     * @return {@link CocoaPodsBinariesSubResource} for handling binaries requests.
     */
    @Path(CocoaPodsResourceConstants.PATH_PODS)
    public CocoaPodsBinariesSubResource handleBinaries() {
        return new CocoaPodsBinariesSubResource(repoKey, handler, context);
    }


    /**
     * Fetch git refs objects by specific org and repo and returns the reference file.
     */
    @GET
    @Path("refs/{gitOrg}/{gitRepo}")
    public Response getRefs(@PathParam("gitOrg") String gitOrg,
                            @PathParam("gitRepo") String gitRepo) {
        // Unlike the other calls, only the repo key and git coordinates are passed, with no
        // request context.
        return handler.gitRefs(repoKey, gitOrg, gitRepo);
    }

    /**
     * Download tarball by specific branch tag.
     */
    @GET
    @Path("downloadBranch/{gitOrg}/{gitRepo}/{tagName: .+}")
    public Response downloadBranch(
            @PathParam("gitOrg") String gitOrg,
            @PathParam("gitRepo") String gitRepo,
            @PathParam("tagName") String branchName) {
        // The {tagName: .+} template also matches '/', so a name like "feature/x" arrives whole.
        // The tagName variable is bound to branchName here.
        return handler.downloadBranch(repoKey, context.getHttpHeaders(), gitOrg, gitRepo, branchName);
    }


    /**
     * Download tarball by specific git tag.
     */
    @GET
    @Path("downloadTag/{gitOrg}/{gitRepo}/{tagName: .+}")
    public Response downloadTag(
            @PathParam("gitOrg") String gitOrg,
            @PathParam("gitRepo") String gitRepo,
            @PathParam("tagName") String tagName) {
        // The tag name may also contain '/', for the same reason as downloadBranch.
        return handler.downloadTag(repoKey, context.getHttpHeaders(), gitOrg, gitRepo, tagName);
    }

    /**
     * Returns the repository information.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        // Always 200 with an empty body. Reaching this method already means the key resolved to a
        // local or remote repository.
        return Response.ok().build();
    }
}
