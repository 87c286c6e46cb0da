/*
 * JAX-RS sub-resource that exposes two POST endpoints, sources and binaries, for deploying CRAN
 * packages to a repository; only the admin and user roles may call them. Each endpoint only logs
 * the request and passes the body stream to the CranRepoHandler, returning its Response unchanged.
 */
package org.jalrenor.repomd.cran.resource;

import java.io.InputStream;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RolesAllowed({"admin", "user"})
public class CranSubResource {
    private static final Logger log = LoggerFactory.getLogger(CranSubResource.class);
    private final Repo repo;
    private final CranRepoHandler repoHandler;

    public CranSubResource(Repo repo, CranRepoHandler repoHandler) {
        this.repo = repo;
        this.repoHandler = repoHandler;
    }

    @POST
    @Path("sources")
    public Response deploySource(InputStream in){
        log.debug("Deploy request for source package to repository {}", repo.getId());
        return repoHandler.uploadSourceToTempFolder(in);
    }

    @POST
    @Path("binaries")
    public Response deployBinary(@QueryParam(CranResourceConstants.DISTRIBUTION) String distribution,
                                 @QueryParam(CranResourceConstants.R_VERSION) String rVersion,
                                 InputStream in){
        log.debug("Deploy request for binary package {}:{} to repository {}", distribution, rVersion, repo.getId());
        return repoHandler.uploadBinaryToTempFolder(distribution, rVersion, in);
    }
}
