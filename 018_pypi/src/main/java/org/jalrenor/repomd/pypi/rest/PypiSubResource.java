/*
 * JAX-RS sub-resource serving one repository through a single handler and request context. It maps
 * simple-index listing, distribution pages, package downloads, multipart upload or register, and
 * XML search onto PypiRepoHandler calls. Scoped routes join the user and scope segments with "/"
 * and pass the result through as a name, path or scope string, so scoped and unscoped requests
 * share the same handler methods. Listing and distribution GETs first check the raw servlet path
 * and redirect when it lacks a trailing slash.
 */
package org.jalrenor.repomd.pypi.rest;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.HashMap;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.PypiMetadataParser;
import org.jalrenor.repomd.pypi.rest.handler.PypiRepoHandler;

/**
 * The role restriction sits on the class, so it covers every endpoint below.
 */
@RolesAllowed({"admin", "user"})
public class PypiSubResource {
    private final Repo repo;
    private final PypiRepoHandler handler;
    // All three are set once by the constructor. The context's httpRequest supplies the path info
    // that the trailing-slash checks read.
    private final PypiRequestContext context;

    public PypiSubResource(Repo repo, PypiRepoHandler handler, PypiRequestContext context) {
        this.repo = repo;
        this.handler = handler;
        this.context = context;
    }

    /**
     * API for repo info
     */
    @GET
    @Produces("application/json")
    public Response repoInfo() {
        // Answers 200 with an empty body; neither the repository nor the handler is consulted.
        return Response.ok().build();
    }

    /**
     * Simple Repository API
     * Get the distribution matching distributionName
     */
    @GET
    @Path("simple/{name}")
    @Produces(MediaType.TEXT_HTML)
    public Response getDistribution(@PathParam(PypiSubResourceConstants.NAME) String distributionName) {
        String pathInfo = context.httpRequest.getPathInfo();
        // A path without a trailing slash gets a redirect, and the handler is not called. Only a
        // path that already ends in "/" reaches the handler.
        if (!pathInfo.endsWith("/")) {
            return PyPiSubResourceUtil.sendRedirectWithTrailingSlash(pathInfo, context);
        }
        return handler.getDistribution(repo, distributionName, context);
    }

    /**
     * Scoped Simple Repository API
     */
    @GET
    @Path("{user}/{scope}/simple/{name}")
    @Produces(MediaType.TEXT_HTML)
    public Response getScopedDistribution(@PathParam(PypiSubResourceConstants.USER) String user,
                                          @PathParam(PypiSubResourceConstants.SCOPE) String scope,
                                          @PathParam(PypiSubResourceConstants.NAME) String distributionName) {
        // Example: user "u", scope "s", name "pkg" gives "u/s/pkg". The trailing-slash check
        // inside still reads the full request path, not this joined name.
        return getDistribution(String.join("/", user, scope, distributionName));
    }

    /*
     * Simple Repository API
     * Get the version of a distribution
     */
    @GET
    @Path("simple/{name}/{version}")
    @Produces(MediaType.TEXT_HTML)
    public Response getRelease(@PathParam(PypiSubResourceConstants.NAME) String distributionName,
                               @PathParam(PypiSubResourceConstants.VERSION) String releaseVersion) {
        // Always answers 404 for any name and version, without calling the handler.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * PyPi API
     * List all distributions
     */
    @GET
    @Path(PypiSubResourceConstants.SIMPLE)
    @Produces(MediaType.TEXT_HTML)
    public Response list() {
        String pathInfo = context.httpRequest.getPathInfo();
        if (!pathInfo.endsWith("/")) {
            return PyPiSubResourceUtil.sendRedirectWithTrailingSlash(pathInfo, context);
        }
        // A null scope asks the handler for the unscoped listing.
        return handler.getRepoList(repo, context, null);
    }

    /**
     * Scoped PyPi API
     */
    @GET
    @Path("{user}/{scope}/" + PypiSubResourceConstants.SIMPLE)
    @Produces(MediaType.TEXT_HTML)
    public Response scopedList(@PathParam(PypiSubResourceConstants.USER) String user, @PathParam(PypiSubResourceConstants.SCOPE) String scope) {
        String pathInfo = context.httpRequest.getPathInfo();
        if (!pathInfo.endsWith("/")) {
            return PyPiSubResourceUtil.sendRedirectWithTrailingSlash(pathInfo, context);
        }
        // Example: user "u" and scope "s" pass the scope string "u/s".
        return handler.getRepoList(repo, context, String.join("/", user, scope));
    }

    /**
     * Upload and register APIs
     *
     * @return Either a register or upload response
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response handleMultipartForm(FormDataMultiPart multiPart) {
        // Control values from fields outside the form-request set are collected here as plain
        // strings and later parsed as package metadata.
        HashMap<String, String> metadataFields = Maps.newHashMap();
        PypiFormRequest.PypiFormRequestBuilder builder = PypiFormRequest.builder();

        // Iterates field names, so each name is handled once, whether it names a form-request
        // field or a metadata field.
        for (String fieldName : multiPart.getFields().keySet()) {
            if (PypiFormRequest.FORM_REQUEST_FIELDS.contains(fieldName)) {
                PyPiSubResourceUtil.addFormField(multiPart.getField(fieldName), builder);
            }else{
                metadataFields.put(fieldName, multiPart.getField(fieldName).getValue());
            }
        }
        // Metadata is parsed only after the loop, once every leftover field has been collected.
        builder.metadata(new PypiMetadataParser().fromMap(metadataFields));
        // The action set from the form decides whether this becomes a register, an upload or a
        // 400.
        return PyPiSubResourceUtil.handlePypiFormRequest(builder.build(), handler, context, repo);
    }

    /**
     * Scoped PyPi API
     * Download package with Scoped Metadata
     */
    @GET
    @Path("{user}/{scope}/" + PypiSubResourceConstants.PACKAGES + "/{path: .+}")
    public Response downloadScopedPackage(@PathParam(PypiSubResourceConstants.USER) String user,
                                          @PathParam(PypiSubResourceConstants.SCOPE) String scope,
                                          @PathParam(PypiSubResourceConstants.PATH) String path) {
        // Example: user "u", scope "s", path "a/b.tar.gz" gives "u/s/a/b.tar.gz".
        return handler.downloadPackage(repo, String.join("/", user, scope, path), context);
    }


    /**
     * PyPi API
     * Download package with path after packages
     */
    @GET
    @Path(PypiSubResourceConstants.PACKAGES + "/{path: .+}")
    public Response downloadPackage(@PathParam(PypiSubResourceConstants.PATH) String path) {
        // The ".+" pattern lets the path span several segments, slashes included.
        return handler.downloadPackage(repo, path, context);
    }

    /**
     * Download package with full path
     *
     * @return Response
     */
    @GET
    @Path("{path: .+}")
    public Response downloadPackageForReplication(@PathParam(PypiSubResourceConstants.PATH) String path) {
        // Catch-all path pattern. It passes the whole remaining path, so no "packages" segment is
        // needed.
        return handler.downloadPackage(repo, path, context);
    }

    /**
     * Download package with full path for scope packages (extra depth)
     *
     * @return Response
     */
    @GET
    @Path("{path}/{name}")
    public Response downloadScopedPackageForReplication(@PathParam(PypiSubResourceConstants.PATH) String path,
                                                        @PathParam(PypiSubResourceConstants.NAME) String name) {
        // Rejoins the two captured segments into a single path, e.g. "d" and "f.whl" give
        // "d/f.whl".
        return handler.downloadPackage(repo, String.join("/", path, name), context);
    }


    /**
     * Search API
     */
    @POST
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleSearch(InputStream request) {
        // The XML body is handed to the handler as an unread stream.
        return handler.search(repo, request, context);
    }

    /**
     * Search API (through simple)
     */
    @POST
    @Path("simple")
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleSearchThroughSimple(InputStream request) {
        // Same handler call as the root search, reached under "simple".
        return handler.search(repo, request, context);
    }

    /**
     * Scoped search API
     */
    @POST
    @Path("{user}/{scope}/")
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleScopedSearch(@PathParam(PypiSubResourceConstants.USER) String user,
                                       @PathParam(PypiSubResourceConstants.SCOPE) String scope, InputStream request) {
        // The scope string is "user/scope", and it is passed before the repo, unlike the other
        // handler calls.
        return handler.scopedSearch(String.join("/", user, scope), repo, request, context);
    }

    /**
     * Scoped search API (through simple)
     */
    @POST
    @Path("{user}/{scope}/simple")
    @Consumes(MediaType.TEXT_XML)
    @Produces(MediaType.TEXT_XML)
    public Response handleScopedSearchThroughSimple(@PathParam(PypiSubResourceConstants.USER) String user, @PathParam(PypiSubResourceConstants.SCOPE) String scope, InputStream request) {
        // Same scoped search as above, reached under the scope's "simple" path.
        return handler.scopedSearch(String.join("/", user, scope), repo, request, context);
    }

}
