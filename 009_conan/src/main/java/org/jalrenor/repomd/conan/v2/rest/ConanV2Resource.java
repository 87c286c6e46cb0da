/*
 * Serves a REST API for recipes and packages over JAX-RS. Each endpoint copies its path parameters
 * into a new ConanPackageModel for that request and passes it to the one ConanV2RepoHandler given
 * at construction. Routes nest from the reference (name, version, user, channel) through recipe
 * revision rRev to packageId and package revision pRev, ending in files, search, revisions or
 * latest leaves. Handler methods that return a Response pass straight through. File lists and
 * latest revisions that come back null become ConanUtils' not-found response, and other results
 * are wrapped in a 200.
 */
package org.jalrenor.repomd.conan.v2.rest;

import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.CHANNEL;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.PACKAGE_FILE_PATH;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.PACKAGE_ID;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.PACKAGE_NAME;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.P_REV;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.R_REV;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.USER;
import static org.jalrenor.repomd.conan.v2.rest.ConanResourceConstants.VERSION;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.conan.common.ConanUtils;
import org.jalrenor.repomd.conan.v2.model.ConanFileList;
import org.jalrenor.repomd.conan.v2.model.ConanRevision;
import org.jalrenor.repomd.conan.v2.rest.handler.ConanV2RepoHandler;
import org.jalrenor.repomd.conan.v2.rest.model.ConanPackageModel;

public class ConanV2Resource {

    /**
     * Sole collaborator: every endpoint delegates its work here, and the resource keeps no other
     * state between requests.
     */
    private ConanV2RepoHandler handler;

    public ConanV2Resource(ConanV2RepoHandler handler) {
        this.handler = handler;
    }

    /**
     * Lists the files of one package at its full revision, with all seven path parameters placed
     * in the model. A null list from the handler becomes the not-found response. A non-null list
     * whose map is empty is still returned with 200.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages/{packageId}/revisions/{pRev}/files")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPackageFileListAccordingToFullRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                              @PathParam(VERSION) String version,
                                                              @PathParam(USER) String username,
                                                              @PathParam(CHANNEL) String channel,
                                                              @PathParam(R_REV) String rRev,
                                                              @PathParam(PACKAGE_ID) String packageId,
                                                              @PathParam(P_REV) String pRev) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev).build();
        ConanFileList packageFileList = handler.getPackageFileList(packageModel);
        if (packageFileList == null) {
            return ConanUtils.buildNotFoundResponse();
        }
        return Response.ok(packageFileList).build();
    }

    /**
     * The {packageFilePath: .+} template matches across slashes, so a request ending in
     * files/sub/dir/a.txt yields packageFilePath "sub/dir/a.txt". Status and body come entirely
     * from the Response the handler builds.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages/{packageId}/revisions/{pRev}/files/{packageFilePath: .+}")
    public Response getPackageFileAccordingToFullRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                          @PathParam(VERSION) String version,
                                                          @PathParam(USER) String username,
                                                          @PathParam(CHANNEL) String channel,
                                                          @PathParam(R_REV) String rRev,
                                                          @PathParam(PACKAGE_ID) String packageId,
                                                          @PathParam(P_REV) String pRev,
                                                          @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .packageFilePath(packageFilePath).build();
        return handler.getPackageFile(packageModel);
    }

    /**
     * HEAD counterpart of the package-file GET, built from an identical model. It passes false to
     * isFileExists, whereas the recipe-level HEAD passes true.
     */
    @HEAD
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages/{packageId}/revisions/{pRev}/files/{packageFilePath: .+}")
    public Response isPackageFileExistsAccordingToFullRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                               @PathParam(VERSION) String version,
                                                               @PathParam(USER) String username,
                                                               @PathParam(CHANNEL) String channel,
                                                               @PathParam(R_REV) String rRev,
                                                               @PathParam(PACKAGE_ID) String packageId,
                                                               @PathParam(P_REV) String pRev,
                                                               @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .packageFilePath(packageFilePath).build();
        return handler.isFileExists(packageModel, false);
    }

    /**
     * The unannotated InputStream is the JAX-RS request body. It is handed to the handler together
     * with the model, and the resource itself never reads from it.
     */
    @PUT
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages/{packageId}/revisions/{pRev}/files/{packageFilePath: .+}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response uploadPackageFile(@PathParam(PACKAGE_NAME) String packageName,
                                      @PathParam(VERSION) String version,
                                      @PathParam(USER) String username,
                                      @PathParam(CHANNEL) String channel,
                                      @PathParam(R_REV) String rRev,
                                      @PathParam(PACKAGE_ID) String packageId,
                                      @PathParam(P_REV) String pRev,
                                      @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
                                      InputStream stream) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev)
                .packageFilePath(packageFilePath).build();
        return handler.uploadPackageFile(packageModel, stream);
    }

    /**
     * Recipe-level file list: the model stops at rRev and leaves packageId and pRev unset. As with
     * the package file list, null from the handler maps to the not-found response.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/files")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecipeFileListAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                         @PathParam(VERSION) String version,
                                                         @PathParam(USER) String username,
                                                         @PathParam(CHANNEL) String channel,
                                                         @PathParam(R_REV) String rRev) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev).build();
        ConanFileList recipeFileList = handler.getRecipeFileList(packageModel);
        if (recipeFileList == null) {
            return ConanUtils.buildNotFoundResponse();
        }
        return Response.ok(recipeFileList).build();
    }

    /**
     * Recipe-level existence check. It passes true to isFileExists where the package-level HEAD
     * passes false, and its model has no packageId or pRev.
     */
    @HEAD
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/files/{packageFilePath: .+}")
    public Response isRecipeFileExistsAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                          @PathParam(VERSION) String version,
                                                          @PathParam(USER) String username,
                                                          @PathParam(CHANNEL) String channel,
                                                          @PathParam(R_REV) String rRev,
                                                          @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageFilePath(packageFilePath).build();
        return handler.isFileExists(packageModel, true);
    }

    /**
     * Fetches one recipe file; the .+ template lets packageFilePath span several segments, so
     * revisions/r1/files/export/a.txt gives "export/a.txt". A package-file URL cannot match here,
     * because its segment after rRev is "packages" rather than the literal "files".
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/files/{packageFilePath: .+}")
    public Response getRecipeFileAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                     @PathParam(VERSION) String version,
                                                     @PathParam(USER) String username,
                                                     @PathParam(CHANNEL) String channel,
                                                     @PathParam(R_REV) String rRev,
                                                     @PathParam(PACKAGE_FILE_PATH) String packageFilePath) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageFilePath(packageFilePath).build();
        return handler.getRecipeFile(packageModel);
    }

    /**
     * Recipe counterpart of uploadPackageFile: the request body is handled the same way, and the
     * model has no packageId or pRev.
     */
    @PUT
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/files/{packageFilePath: .+}")
    public Response uploadRecipeFile(@PathParam(PACKAGE_NAME) String packageName,
                                     @PathParam(VERSION) String version,
                                     @PathParam(USER) String username,
                                     @PathParam(CHANNEL) String channel,
                                     @PathParam(R_REV) String rRev,
                                     @PathParam(PACKAGE_FILE_PATH) String packageFilePath,
                                     InputStream stream) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageFilePath(packageFilePath).build();
        return handler.uploadRecipeFile(packageModel, stream);
    }

    /**
     * Delete recipe according to revision
     */
    @DELETE
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}")
    public Response removeRecipeAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                    @PathParam(VERSION) String version,
                                                    @PathParam(USER) String username,
                                                    @PathParam(CHANNEL) String channel,
                                                    @PathParam(R_REV) String rRev) {
        // The model carries rRev, which is the only thing that separates this call from
        // removeRecipeAccordingToLatest; both end in handler.removeRecipe.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev).build();
        return handler.removeRecipe(packageModel);
    }

    /**
     * Deletes at reference level with the same removeRecipe call as the revision delete, but the
     * model leaves rRev unset, so any choice of revision happens inside the handler.
     */
    @DELETE
    @Path("{packageName}/{version}/{username}/{channel}")
    public Response removeRecipeAccordingToLatest(@PathParam(PACKAGE_NAME) String packageName,
                                                  @PathParam(VERSION) String version,
                                                  @PathParam(USER) String username,
                                                  @PathParam(CHANNEL) String channel) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel).build();
        return handler.removeRecipe(packageModel);
    }

    /*
     * Delete a package according to its full revision (recipe revision, package id and package revision).
     */
    @DELETE
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages/{packageId}/revisions/{pRev}")
    public Response removePackageAccordingToFullRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                         @PathParam(VERSION) String version,
                                                         @PathParam(USER) String username,
                                                         @PathParam(CHANNEL) String channel,
                                                         @PathParam(R_REV) String rRev,
                                                         @PathParam(PACKAGE_ID) String packageId,
                                                         @PathParam(P_REV) String pRev) {
        // All seven coordinates go into the model, so the handler receives one exact package
        // revision to remove.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId)
                .pRev(pRev).build();
        return handler.removePackage(packageModel);
    }

    /**
     * The route ends at the literal packages segment after rRev, so the model has no packageId or
     * pRev and the handler receives only the reference and rRev.
     */
    @DELETE
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages")
    public Response removeAllPackagesAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                         @PathParam(VERSION) String version,
                                                         @PathParam(USER) String username,
                                                         @PathParam(CHANNEL) String channel,
                                                         @PathParam(R_REV) String rRev) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev).build();
        return handler.removeAllPackages(packageModel);
    }

    /**
     * Search for recipes matching the given query.
     */
    @GET
    @Path("search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response search(@QueryParam("q") String query) {
        // JAX-RS passes null for q when it is absent from the query string. The handler result is
        // wrapped in a 200 with no not-found branch. This literal root route cannot clash with the
        // templates in this class, because each of them needs at least four segments.
        return Response.ok().entity(handler.search(query)).build();
    }

    /**
     * Uses the same handler.searchPackages call as the route without a revision, except that rRev
     * is set in the model. The query q passes through unchanged and the result is always returned
     * with 200.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchPackagesAccordingToRevision(@PathParam(PACKAGE_NAME) String packageName,
                                                      @PathParam(VERSION) String version,
                                                      @PathParam(USER) String username,
                                                      @PathParam(CHANNEL) String channel,
                                                      @PathParam(R_REV) String rRev,
                                                      @QueryParam("q") String query) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev).build();
        return Response.ok().entity(handler.searchPackages(packageModel, query)).build();
    }

    /**
     * Package search under a reference without a revision; rRev stays unset in the model, and that
     * is the only difference from searchPackagesAccordingToRevision.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response searchPackagesAccordingToHeader(@PathParam(PACKAGE_NAME) String packageName,
                                                    @PathParam(VERSION) String version,
                                                    @PathParam(USER) String username,
                                                    @PathParam(CHANNEL) String channel,
                                                    @QueryParam("q") String query) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel).build();
        return Response.ok().entity(handler.searchPackages(packageModel, query)).build();
    }

    /*
     * Get all the recipe revisions according to {packageName, version, user, channel}
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllRecipeRevisions(@PathParam(PACKAGE_NAME) String packageName,
                                          @PathParam(VERSION) String version,
                                          @PathParam(USER) String username,
                                          @PathParam(CHANNEL) String channel) {
        // Only the four reference coordinates are set, and whatever getRevisions returns becomes
        // the 200 JSON entity, with no not-found mapping.
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel).build();
        return Response.ok().entity(handler.getRevisions(packageModel)).build();
    }

    /**
     * Lists revisions for one packageId under recipe revision rRev. pRev is left unset in the
     * model, and the result is always wrapped in 200.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages/{packageId}/revisions")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllPackageRevisions(@PathParam(PACKAGE_NAME) String packageName,
                                           @PathParam(VERSION) String version,
                                           @PathParam(USER) String username,
                                           @PathParam(CHANNEL) String channel,
                                           @PathParam(R_REV) String rRev,
                                           @PathParam(PACKAGE_ID) String packageId) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId).build();
        return Response.ok().entity(handler.getPackageRevisions(packageModel)).build();
    }

    /**
     * The literal latest segment stands where revisions stands in getAllRecipeRevisions. A null
     * revision from the handler becomes the not-found response; otherwise the ConanRevision is
     * serialized as the JSON body.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/latest")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getRecipeLatestRevision(@PathParam(PACKAGE_NAME) String packageName,
                                            @PathParam(VERSION) String version,
                                            @PathParam(USER) String username,
                                            @PathParam(CHANNEL) String channel) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel).build();
        ConanRevision recipeLatestRevision = handler.getRecipeLatestRevision(packageModel);
        if (recipeLatestRevision == null) {
            return ConanUtils.buildNotFoundResponse();
        }
        return Response.ok().entity(recipeLatestRevision).build();
    }

    /**
     * Package-level latest lookup: the model has rRev and packageId but no pRev. As in the recipe
     * variant, null from getPackageLatestRevision maps to the not-found response.
     */
    @GET
    @Path("{packageName}/{version}/{username}/{channel}/revisions/{rRev}/packages/{packageId}/latest")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getPackageLatestRevision(@PathParam(PACKAGE_NAME) String packageName,
                                             @PathParam(VERSION) String version,
                                             @PathParam(USER) String username,
                                             @PathParam(CHANNEL) String channel,
                                             @PathParam(R_REV) String rRev,
                                             @PathParam(PACKAGE_ID) String packageId) {
        ConanPackageModel packageModel = ConanPackageModel.builder()
                .packageName(packageName)
                .version(version)
                .user(username)
                .channel(channel)
                .rRev(rRev)
                .packageId(packageId).build();
        ConanRevision packageLatestRevision = handler.getPackageLatestRevision(packageModel);
        if (packageLatestRevision == null) {
            return ConanUtils.buildNotFoundResponse();
        }
        return Response.ok().entity(packageLatestRevision).build();
    }
}
