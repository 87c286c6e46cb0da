/*
 * Maps npm client HTTP routes for one repository onto NpmRepoHandler calls: metadata reads,
 * tarball downloads, search, publishing, dist-tag changes and deletions. Each endpoint reshapes
 * its path parameters, joining scope and name into "@scope/name" on scoped routes, and passes them
 * along with the repository and request context held in the final fields. Search endpoints take
 * their query from the referer header or from the query string and turn the handler's result
 * stream into the response layout each route expects. The referer header also decides, through
 * isFullMetadata, whether package metadata is returned full or abbreviated.
 */
package org.jalrenor.repomd.npm.rest;

import java.util.List;
import java.util.stream.Stream;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.rest.handler.NpmRepoHandler;
import org.jalrenor.repomd.npm.search.SearchResultsHelper;
import org.jalrenor.repomd.npm.search.SearchResultsResponseHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint in the class requires the caller to hold the admin or user role.
 */
@RolesAllowed({"admin", "user"})
public class NpmSubResource {

  private static final Logger log = LoggerFactory.getLogger(NpmSubResource.class);

  // Repository that every handler call acts on; downloadTgzFromGitHub also writes to its work
  // context.
  private final Repo<NpmWorkContext> repo;
  private final NpmRepoHandler handler;
  // Per-request context; every handler call receives it and isFullMetadata reads its HTTP headers.
  private final NpmRequestContext context;

  public NpmSubResource(Repo<NpmWorkContext> repo, NpmRepoHandler handler, NpmRequestContext context) {
    this.repo = repo;
    this.handler = handler;
    this.context = context;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public Response repoInfo() {
    // The repository root answers 200 with an empty body without calling the handler.
    return Response.ok().build();
  }

  @GET
  @Path("{name}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response packageInfo(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name) {
    // A single-segment name is an unscoped package; the referer header chooses full or abbreviated
    // metadata.
    return handler.getPackageMetadata(repo, name, context, isFullMetadata());
  }

  @GET
  @Path("@{scope}/{name}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response packageInfo(@PathParam(NpmSubResourceConstants.SCOPE) String scope,
                              @PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name) {
    // With scope "babel" and name "core" the format yields "@babel/core", the name the handler
    // receives.
    String pkgName = String.format(NpmSubResourceConstants.SCOPED_PACKAGE_NAME, scope, name);
    return handler.getPackageMetadata(repo, pkgName, context, isFullMetadata());
  }

  @GET
  @Path("{name}/{version}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response packageVersion(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
                                 @PathParam(NpmSubResourceConstants.PACKAGE_VERSION) String version) {
    // Unlike packageInfo, no full-or-abbreviated choice is made for a single version.
    return handler.getVersionMetadata(repo, name, version, context);
  }

  /**
   * An NPM scoped package version.
   */
  @GET
  @Path("@{scope}{slash:(\\/|%2f)}{name}/{version}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response packageVersion(@PathParam(NpmSubResourceConstants.SCOPE) String scope,
                                 @PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
                                 @PathParam(NpmSubResourceConstants.PACKAGE_VERSION) String version) {
    // The slash group accepts "/" or its encoded form "%2f", so "@s/p/1.0.0" and "@s%2fp/1.0.0"
    // both resolve to package "@s/p".
    String pkgName = String.format(NpmSubResourceConstants.SCOPED_PACKAGE_NAME, scope, name);
    return handler.getVersionMetadata(repo, pkgName, version, context);
  }

  /**
   * Get the tgz of a scoped package through an alternative download url built from the request path.
   */
  @GET
  @Path("download/@{scope}{slash:(\\/|%2f)}{name}/{version}/{checksum}")
  public Response downloadTgzFromGitHub(
      @PathParam(NpmSubResourceConstants.SCOPE) String scope,
      @PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
      @PathParam(NpmSubResourceConstants.PACKAGE_VERSION) String version,
      @PathParam(NpmSubResourceConstants.CHECKSUM) String checksum) {

    // For scope "s", name "p", version "1.0.0" and checksum "abc" this yields prefix "@s/p", file
    // name "@s/p-1.0.0-npm.tgz" and URL "download/@s/p/1.0.0/abc".
    String scopedPrefix = String.format(NpmSubResourceConstants.SCOPED_PACKAGE_NAME, scope, name);
    String pkgName = String.join("-", scopedPrefix, version, "npm.tgz");
    String downloadURL = String.join("/", "download", scopedPrefix, version, checksum);

    // Stored before the handler call, so the URL is already on the work context of the same repo
    // object that download receives.
    repo.getWorkContext().setAlternativeDownloadUrl(downloadURL);

    //Reusing the existing download handler.
    return handler.download(repo, pkgName, context);
  }

  /**
   * Get the version metadata of the package version tagged 'latest'.
   */
  @GET
  @Path("{name:.+}/latest")
  @Produces(MediaType.APPLICATION_JSON)
  public Response latestPackage(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name) {
    // The name pattern spans slashes, so scoped names like "@s/p" arrive whole; the literal
    // "latest" is passed as the version string.
    return handler.getVersionMetadata(repo, name, "latest", context);
  }

  @HEAD
  @Path("{filename: .+}.tgz")
  public Response downloadHead(@PathParam(NpmSubResourceConstants.FILENAME) String filename) {
    // HEAD follows the same handler path as GET; the ".tgz" suffix consumed by the path template
    // is appended back to form the file name.
    return handler.download(repo, filename + ".tgz", context);
  }

  @GET
  @Path("{filename: .+}.tgz")
  public Response download(@PathParam(NpmSubResourceConstants.FILENAME) String filename) {
    // The template strips ".tgz" from filename and the pattern spans slashes, so "p/-/p-1.0.0"
    // becomes "p/-/p-1.0.0.tgz" for the handler.
    return handler.download(repo, filename + ".tgz", context);
  }

  @GET
  @Path("{filename: .+}.tar.gz")
  public Response downloadTarGZ(@PathParam(NpmSubResourceConstants.FILENAME) String filename) {
    // Same as download, but the ".tar.gz" suffix is restored instead.
    return handler.download(repo, filename + ".tar.gz", context);
  }

  @GET
  @Path("_external/{filename}")
  public Response downloadExternalDependency(@PathParam(NpmSubResourceConstants.FILENAME) String filename) {
    // Only one path segment may follow "_external/", and that prefix stays part of the name given
    // to the handler.
    return handler.download(repo, "_external/" + filename, context);
  }

  @GET
  @Path(".npm/{filename: .+}.json")
  @Produces(MediaType.APPLICATION_JSON)
  public Response downloadJson(@PathParam(NpmSubResourceConstants.FILENAME) String filename) {
    log.debug("Starting downloading of {}/{}.json", ".npm", filename);
    // The ".npm/" prefix and ".json" suffix removed by the template are restored, so "foo" becomes
    // ".npm/foo.json".
    return handler.download(repo, ".npm/" + filename + ".json", context);
  }

  // Returns the first referer value with its first "search " removed, e.g. "search react" gives
  // "react"; other values such as "install x" pass through unchanged, and null comes back when the
  // header is absent or empty.
  private static String getSearchStringFromHeaders(@Context HttpHeaders headers) {
    List<String> refererHeaders = headers.getRequestHeader("referer");

    String referer = refererHeaders == null ? null :
        refererHeaders.isEmpty() ? null : refererHeaders.get(0);
    return referer == null ? null : referer.replaceFirst("search ", "");
  }

  /**
   * Will delegate the request to the search implementation, with the search string
   * taken from the referer header.
   */
  @HEAD
  @Path("-/all")
  @Produces(MediaType.APPLICATION_JSON)
  public Response searchHead(@Context HttpHeaders headers) {
    // HEAD runs the full search and builds the same response as GET.
    return search(headers);
  }

  @GET
  @Path("-/all")
  @Produces({MediaType.APPLICATION_JSON})
  public Response search(@Context HttpHeaders headers) {
    String search = getSearchStringFromHeaders(headers);
    // The size argument is null here, unlike searchRemote, which forwards the size query
    // parameter; with no referer the search string is null as well.
    Stream<SearchResultsHelper.NewSearch> resultStream = handler.search(repo, search, null, context);
    // This route uses the all-JSON old layout, while searchSince builds the plain old layout from
    // the same kind of stream.
    return SearchResultsResponseHelper.buildAllJsonOldResponseFromSearch(resultStream);
  }

  @HEAD
  @Path("-/all/since")
  @Produces(MediaType.APPLICATION_JSON)
  public Response searchSinceHead(@Context HttpHeaders headers, @QueryParam(NpmSubResourceConstants.START_KEY)
      long startKey) {
    // startKey is a primitive long, so JAX-RS supplies 0 when the query parameter is missing.
    return searchSince(headers, startKey);
  }

  /**
   * Currently will delegate the request to the search implementation, with the search string
   * taken from the referer header; the start key is not used.
   */
  @GET
  @Path("-/all/since")
  @Produces(MediaType.APPLICATION_JSON)
  public Response searchSince(@Context HttpHeaders headers, @QueryParam(NpmSubResourceConstants.START_KEY) long
      startKey) {
    String search = getSearchStringFromHeaders(headers);
    Stream<SearchResultsHelper.NewSearch> resultStream = handler.search(repo, search, null, context);
    return SearchResultsResponseHelper.buildOldResponseFromSearch(resultStream);
  }

  @GET
  @Path("-/v1/search")
  @Produces({MediaType.APPLICATION_JSON})
  public Response searchRemote(@QueryParam(NpmSearchConstants.TEXT) String text,
                               @QueryParam(NpmSearchConstants.SIZE) Integer size,
                               @QueryParam(NpmSearchConstants.FROM) Integer from,
                               @QueryParam(NpmSearchConstants.POPULARITY) Float popularity,
                               @QueryParam(NpmSearchConstants.QUALITY) Float quality) {
    log.debug("Handling npm search remote  request");
    // Here the search text comes from the text query parameter instead of the referer, and size is
    // forwarded; both are null when absent from the query string.
    Stream<SearchResultsHelper.NewSearch> resultStream = handler.search(repo, text, size, context);
    // This route answers in the new search response layout.
    return SearchResultsResponseHelper.buildNewResponseFromSearch(resultStream);
  }

  // PUT /packagename
  @PUT
  @Path("{name}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response putOrUpdatePackage(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name) {
    // No body parameter is declared; only repo, name and context reach the handler.
    return handler.putOrUpdatePackage(repo, name, context);
  }

  // PUT /@scope/packagename
  @PUT
  @Path("@{scope}/{name}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response putOrUpdatePackage(@PathParam(NpmSubResourceConstants.SCOPE) String scope,
                                     @PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name) {

    String pkgName = String.format(NpmSubResourceConstants.SCOPED_PACKAGE_NAME, scope, name);
    // The scoped name is built with the same "@scope/name" format as the scoped metadata routes.
    return handler.putOrUpdatePackage(repo, pkgName, context);
  }

  // GET all tags
  @GET
  @Path("-/package/{name:.+}/dist-tags")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response getTags(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name) {
    // The name pattern spans slashes, so scoped names arrive as "@s/p" without being rebuilt from
    // a separate scope.
    return handler.getTags(repo, name, context);
  }

  // PUT /-/package/packagename/dist-tags/tag
  @PUT
  @Path("-/package/{name:.+}/dist-tags/{tag}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response attachTag(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
                            @PathParam(NpmSubResourceConstants.TAG_NAME) String tag) {
    // The handler takes the tag after the context, not right after the name.
    return handler.attachTag(repo, name, context, tag);
  }

  // PUT /packagename/-rev/rev
  @PUT
  @Path("{name:.+}/-rev/{rev}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response updatePackage(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
                                @PathParam(NpmSubResourceConstants.REV) String rev) {
    return Response.ok("{\"ok\": \"updated package\"}").build();
  }

  // DELETE /-/package/packagename/dist-tags/tag
  @DELETE
  @Path("-/package/{name:.+}/dist-tags/{tag}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response detachTag(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
                            @PathParam(NpmSubResourceConstants.TAG_NAME) String tag) {
    // Same path as attachTag; DELETE removes the tag instead of attaching it.
    return handler.detachTag(repo, name, context, tag);
  }


  // DELETE /packagename/-/filename/-rev/rev
  @DELETE
  @Path("{name:.+}/-/{filename}/-rev/{rev}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deleteVersion(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
                                @PathParam(NpmSubResourceConstants.FILENAME) String filename,
                                @PathParam(NpmSubResourceConstants.REV) String rev) {
    // The handler receives the filename segment in place of a version string.
    return handler.deleteVersion(repo, name, filename, context);
  }

  // DELETE /packagename/-rev/rev
  @DELETE
  @Path("{name:.+}/-rev/{rev}")
  @Produces(MediaType.APPLICATION_JSON)
  public Response deletePackage(@PathParam(NpmSubResourceConstants.PACKAGE_NAME) String name,
                                @PathParam(NpmSubResourceConstants.REV) String rev) {
    // Shares its path with updatePackage; only the HTTP method separates a whole-package delete
    // from that PUT.
    return handler.deletePackage(repo, name, context);
  }

  /**
   * Is this a request for a full package metadata.
   * Only "npm install" needs the abbreviated metadata, the rest will get the full metadata.
   */
  private boolean isFullMetadata() {
    final List<String> referer = context.httpHeaders.getRequestHeader("referer");
    // Full metadata unless the first referer value starts with "install ": "install lodash" gives
    // false, while "view lodash" or no header gives true.
    return referer == null || referer.isEmpty() || !referer.get(0).startsWith("install ");
  }

}
