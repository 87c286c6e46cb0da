/*
 * Serves pod binary downloads for one repository and is reached through the 'pod' path of
 * CocoaPodsSubResource. A GET names the pod in one of two ways: by git org, repo and tag or
 * branch, or by pod name and version. Either way the request goes to the handler that
 * CocoaPodsResource chose for the repository (local or remote), together with the repo key and the
 * request context. The class holds only those three values, all set at construction.
 */
package org.talleto.addon.cocoapods.rest.resource;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;
import org.talleto.addon.cocoapods.rest.handler.CocoaPodsRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RolesAllowed({"admin", "user"})
public class CocoaPodsBinariesSubResource {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsBinariesSubResource.class);

    private final String repoKey;
    private final CocoaPodsRepoHandler handler;
    private CocoaPodsRequestContext context;

    public CocoaPodsBinariesSubResource(String repoKey, CocoaPodsRepoHandler handler,
                                        CocoaPodsRequestContext context) {
        this.repoKey = repoKey;
        this.handler = handler;
        this.context = context;
    }

    /**
     * Fetch the pkg by vcs params
     */
    @GET
    @Path("git/{gitOrg}/{gitRepo}/{tagOrBranch}")
    public Response gitFetchPackage(@PathParam("gitOrg") String gitOrg,
                                    @PathParam("gitRepo") String gitRepo,
                                    @PathParam("tagOrBranch") String tagOrBranch) {
        log.debug("Request to fetch pod by git coordinates org:{} repo:{} tag/branch:{} in repo {}", gitOrg, gitRepo, tagOrBranch, repoKey);
        // The handler builds the whole Response; this method adds only debug logging around the
        // call.
        return handler.gitFetchPod(repoKey, gitOrg, gitRepo, tagOrBranch, context);
    }

    /**
     * Fetch the pkg returning the tarball
     */
    @GET
    @Path("pkg/{podName}/{podVersion}")
    public Response fetchPackage(@PathParam("podName") String name, @PathParam("podVersion") String version) {
        log.debug("Request to fetch pod by name {} and version {} in repo {}", name, version, repoKey);
        // Same flow as the git route, but the pod is identified by name and version instead of git
        // coordinates.
        return handler.fetchPod(repoKey, name, version, context);
    }

}
