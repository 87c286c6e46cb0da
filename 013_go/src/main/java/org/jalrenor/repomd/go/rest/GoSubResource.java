/*
 * Exposes one repository as Go module proxy and checksum database REST routes, turning each URL
 * into a single call on the shared GoRepoHandler. Repository, handler and request context are
 * fixed at construction and reused by every route. Module routes split the module path into
 * gitProvider and an optional projectName, join them through GoUtils, and delegate listing, info,
 * mod, zip, latest and uploads; checksum database routes pass only the repository id. Apart from
 * two routes that answer with a bare status, the handler builds each response.
 */
package org.jalrenor.repomd.go.rest;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.model.GoFileType;
import org.jalrenor.repomd.go.rest.handler.GoRepoHandler;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every route in the class inherits this restriction to the admin and user roles, enforced where
 * the JAX-RS runtime applies security annotations.
 */
@RolesAllowed({"admin", "user"})
public class GoSubResource {

    private static final Logger log = LoggerFactory.getLogger(GoSubResource.class);

    private final Repo<GoWorkContext> repo;
    private final GoRepoHandler handler;
    // Passed unchanged to module handler calls, giving them the servlet request, response and
    // headers; checksum database calls do not receive it.
    private final GoRequestContext context;
    // Shared prefix of the three checksum database routes below; the trailing slash lets each
    // suffix be appended directly.
    public static final String GOSUMDB_PREFIX = "sumdb/sum.golang.org/";

    public GoSubResource(Repo<GoWorkContext> repo,
                         GoRepoHandler handler,
                         GoRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    // gitProvider takes any text, slashes included, while projectName, when present, is one
    // segment starting with a slash; GoUtils.getNormalizedName joins the two before the handler
    // sees them, as in every module route.
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/list")
    @Produces(MediaType.TEXT_PLAIN)
    public Response listVersions(@PathParam("gitProvider") String gitProvider,
                                 @PathParam("projectName") String projectName) {
        log.debug("List versions of Go module {}/{} in {}", gitProvider, projectName, repo.getId());
        return handler.listProjectVersions(repo, GoUtils.getNormalizedName(gitProvider, projectName), context);
    }

    // version is passed as captured, without the normalization the lookup route applies.
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.info")
    @Produces(MediaType.APPLICATION_JSON)
    public Response versionInfo(@PathParam("gitProvider") String gitProvider,
                                @PathParam("projectName") String projectName,
                                @PathParam("version") String version) {
        log.debug("Getting info file for Go module {}/{}@{} from {}", gitProvider, projectName, version, repo.getId());
        return handler.versionInfo(repo, GoUtils.getNormalizedName(gitProvider, projectName), version, context);
    }

    // No @Produces is declared, so the media type of the .mod response is whatever the handler
    // builds.
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.mod")
    public Response versionMod(@PathParam("gitProvider") String gitProvider,
                               @PathParam("projectName") String projectName,
                               @PathParam("version") String version) {
        log.debug("Getting mod file for Go module {}/{}@{} from {}", gitProvider, projectName, version, repo.getId());
        return handler.pullMod(repo, GoUtils.getNormalizedName(gitProvider, projectName), version, context);
    }

    // Zip requests go to pullVersion rather than pullMod; as with .mod, the handler sets the media
    // type.
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.zip")
    public Response versionZip(@PathParam("gitProvider") String gitProvider,
                               @PathParam("projectName") String projectName,
                               @PathParam("version") String version) {
        log.debug("Getting Go module {}/{}@{} from {}", gitProvider, projectName, version, repo.getId());
        return handler.pullVersion(repo, GoUtils.getNormalizedName(gitProvider, projectName), version, context);
    }

    // Uploads hand the raw gitProvider, projectName and version to GoUtils.buildUploadPath with
    // the .zip suffix instead of normalizing the name; no body parameter is declared, so only
    // repo, context and that path reach the handler.
    @PUT
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.zip")
    public Response deployZipWithMatrixParams(@PathParam("gitProvider") String gitProvider,
                                              @PathParam("projectName") String projectName,
                                              @PathParam("version") String version
    ) {
        log.debug("Deploying new Go zip package {}/{}@{} to {}", gitProvider, projectName, version, repo.getId());
        return handler.putOrUpdatePackage(repo, context,
                GoUtils.buildUploadPath(gitProvider, projectName, version, GoFileType.ZIP.extension));
    }

    // Same upload flow as the zip route, differing only in the .mod suffix given to
    // buildUploadPath.
    @PUT
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.mod")
    public Response deployModWithMatrixParams(@PathParam("gitProvider") String gitProvider,
                                              @PathParam("projectName") String projectName,
                                              @PathParam("version") String version) {
        log.debug("Deploying new Go mod file {}/{}@{} to {}", gitProvider, projectName, version, repo.getId());
        return handler.putOrUpdatePackage(repo, context,
                GoUtils.buildUploadPath(gitProvider, projectName, version, GoFileType.MOD.extension));
    }

    // Same upload flow again, with the .info suffix.
    @PUT
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@v/{version}.info")
    public Response deployInfoWithMatrixParams(@PathParam("gitProvider") String gitProvider,
                                               @PathParam("projectName") String projectName,
                                               @PathParam("version") String version) {
        log.debug("Deploying new Go info file {}/{}@{} to {}", gitProvider, projectName, version, repo.getId());
        return handler.putOrUpdatePackage(repo, context,
                GoUtils.buildUploadPath(gitProvider, projectName, version, GoFileType.INFO.extension));
    }

    // Bound to the resource's own root; always answers 200 with no body and never consults the
    // handler.
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        return Response.ok().build();
    }

    // Returns 200 or 404 with no body, depending on whether the handler reports checksum database
    // support for this repository id.
    @GET
    @Path(GOSUMDB_PREFIX + "supported")
    public Response isGoSumDbSupported() {
        return handler.isGoSumDbSupported(repo.getId())
                ? Response.ok().build()
                : Response.status(Response.Status.NOT_FOUND).build();
    }

    // Route shape is lookup/{module}@{version}: the module part is joined as in other routes,
    // while version alone goes through GoUtils.normalizeName.
    @GET
    @Path(GOSUMDB_PREFIX + "lookup/{gitProvider: (.+)}{projectName: (/[^/]+)?}@{version}")
    public Response goSumDbLookup(@PathParam("gitProvider") String gitProvider,
                                  @PathParam("projectName") String projectName,
                                  @PathParam("version") String version
    ) {
        log.debug("Lookup Go package {}/{}@{} in repository {}", gitProvider, projectName, version, repo.getId());
        return handler.lookupGoSumDb(repo.getId(), GoUtils.getNormalizedName(gitProvider, projectName), GoUtils.normalizeName(version));
    }

    // The tile capture keeps every remaining segment, slashes included, and is passed on
    // untouched.
    @GET
    @Path(GOSUMDB_PREFIX + "tile/{tile: (.+)}")
    public Response goSumDbTile(@PathParam("tile") String tile) {
        log.debug("Go package SumDB tile for {} in repository {}", tile, repo.getId());
        return handler.goSumDbTile(repo.getId(), tile);
    }

    // No version is captured here; only the normalized module name and context reach
    // latestProjectVersion.
    @GET
    @Path("{gitProvider: (.+)}{projectName: (/[^/]+)?}/@latest")
    @Produces(MediaType.APPLICATION_JSON)
    public Response latestVersion(@PathParam("gitProvider") String gitProvider,
                                  @PathParam("projectName") String projectName) {
        log.debug("Latest version of Go module {}/{} in {}", gitProvider, projectName, repo.getId());
        return handler.latestProjectVersion(repo, GoUtils.getNormalizedName(gitProvider, projectName), context);
    }
}
