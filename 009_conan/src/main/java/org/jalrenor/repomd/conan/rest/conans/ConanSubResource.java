/*
 * Exposes Conan recipe and package-binary endpoints over JAX-RS, each passing the package,
 * version, user and channel path segments, and a package id where present, straight to
 * ConanHandler. Search, digest and download-URL calls give versionResponseDecorator.handle a
 * supplier of the handler's result. Snapshot, upload-URL and removal calls return the handler's
 * Response directly. Both role checks and routing are declared here, and no request is validated
 * before it is delegated.
 */
package org.jalrenor.repomd.conan.rest.conans;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.rest.ConanVersionHeadersResponseDecorator;

/**
 * The class-level annotation applies to every endpoint below, so each one requires the admin or
 * user role.
 */
@RolesAllowed({"admin", "user"})
public class ConanSubResource {

    // Each variable uses the regex .+, which, unlike the default JAX-RS [^/]+, also matches '/'. A
    // path such as zlib/1.2/demo/stable/packages/abc/digest is therefore split by matching the
    // whole template against the path, not by counting single segments.
    private static final String PACKAGE_ROUTE = "{package: .+}/{version: .+}/{user: .+}/{channel: .+}";
    private final ConanHandler conanHandler;
    private final ConanVersionHeadersResponseDecorator versionResponseDecorator;

    public ConanSubResource(@Nonnull ConanHandler conanHandler, @Nonnull ConanVersionHeadersResponseDecorator versionResponseDecorator) {
        this.conanHandler = conanHandler;
        this.versionResponseDecorator = versionResponseDecorator;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("search")
    public Response search(@QueryParam("q") String query) {
        // When q is absent, query is null and is passed to the handler unchanged.
        return versionResponseDecorator.handle(() -> conanHandler.search(query));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/search")
    public Response searchPackages(@PathParam("package") String packageName, @PathParam("version") String version,
                                   @PathParam("user") String user, @PathParam("channel") String channel, @QueryParam("q") String query) {
        // Lists the binaries of one recipe; q carries the optional settings filter for the package
        // search.
        return versionResponseDecorator.handle(() -> conanHandler.searchPackages(packageName, version, user, channel, query));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/digest")
    public Response getRecipeManifest(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel) {
        // Returns the recipe's file manifest through the decorator.
        return versionResponseDecorator.handle(() -> conanHandler.getRecipeManifest(packageName, version, user, channel));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/digest")
    public Response getBinaryManifest(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel, @PathParam("id") String id) {
        // The id segment selects one binary package under the recipe; otherwise this is the same
        // flow as the recipe digest.
        return versionResponseDecorator.handle(() -> conanHandler.getBinaryManifest(packageName, version, user, channel, id));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE)
    public Response getRecipeSnapshot(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel) {
        // Unlike the digest endpoints, the snapshot Response comes straight from the handler and
        // does not go through the decorator.
        return conanHandler.getRecipeSnapshot(packageName, version, user, channel);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}")
    public Response getBinarySnapshot(@PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel, @PathParam("id") String id) {
        // Same direct delegation as the recipe snapshot, for one package id.
        return conanHandler.getBinarySnapshot(packageName, version, user, channel, id);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/download_urls")
    public Response getRecipeDownloadUrls(@PathParam("package") String packageName, @PathParam("version") String version,
                                          @PathParam("user") String user, @PathParam("channel") String channel) {
        // Download URLs for the recipe's files, wrapped by the decorator like search and digests.
        return versionResponseDecorator.handle(() -> conanHandler.getRecipeDownloadUrls(packageName, version, user, channel));
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/download_urls")
    public Response getBinaryDownloadUrls(@PathParam("package") String packageName, @PathParam("version") String version,
                                          @PathParam("user") String user, @PathParam("channel") String channel, @PathParam("id") String id) {
        // Same as the recipe download URLs, for one binary package.
        return versionResponseDecorator.handle(() -> conanHandler.getBinaryDownloadUrls(packageName, version, user, channel, id));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/upload_urls")
    public Response getRecipeUploadUrls(Map<String, Long> filesizes, @PathParam("package") String packageName, @PathParam("version") String version,
                                        @PathParam("user") String user, @PathParam("channel") String channel) {
        // The JSON request body is bound to filesizes, an object whose values must convert to
        // Long, and is handed to the handler along with the coordinates.
        return conanHandler.getRecipeUploadUrls(packageName, version, user, channel, filesizes);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/upload_urls")
    public Response getBinaryUploadUrls(Map<String, Long> filesizes, @PathParam("package") String packageName, @PathParam("version") String version,
                                        @PathParam("user") String user, @PathParam("channel") String channel, @PathParam("id") String id) {
        // Same as the recipe upload URLs, with the package id added before the sizes.
        return conanHandler.getBinaryUploadUrls(packageName, version, user, channel, id, filesizes);
    }

    @DELETE
    @Path(PACKAGE_ROUTE)
    public Response removeRecipe(@PathParam("package") String packageName, @PathParam("version") String version,
                                 @PathParam("user") String user, @PathParam("channel") String channel) {
        // A DELETE on the bare package route removes the recipe; no body is read.
        return conanHandler.removeRecipe(packageName, version, user, channel);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/delete")
    public Response removePackages(Map<String, List<String>> packageIds, @PathParam("package") String packageName, @PathParam("version") String version,
                                   @PathParam("user") String user, @PathParam("channel") String channel) {
        // The JSON body is bound to a map of string lists and passed unchanged; which keys are
        // read is left to the handler.
        return conanHandler.removePackages(packageIds, packageName, version, user, channel);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/remove_files")
    public Response removeRecipeFiles(Map<String, List<String>> files, @PathParam("package") String packageName, @PathParam("version") String version,
                                      @PathParam("user") String user, @PathParam("channel") String channel) {
        // Removes selected files of the recipe; the body is passed to the handler unchanged, as
        // with package removal.
        return conanHandler.removeRecipeFiles(files, packageName, version, user, channel);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Path(PACKAGE_ROUTE + "/packages/{id: .+}/remove_files")
    public Response removePackageFiles(Map<String, List<String>> files, @PathParam("package") String packageName, @PathParam("version") String version,
                                       @PathParam("user") String user, @PathParam("channel") String channel, @PathParam("id") String id) {
        // Removes selected files of one binary package; the id is passed last, after the
        // coordinates.
        return conanHandler.removePackageFiles(files, packageName, version, user, channel, id);
    }
}
