/*
 * JAX-RS endpoints under `gems` that speak the RubyGems client protocol: install, push, yank,
 * dependencies, info, search, API key, reindex and the compact-index `versions` and `info` files.
 * Most methods resolve the repository type through `typeHelper` and hand the call to the matching
 * local, remote or virtual request handler. When the type has no handler for that operation, they
 * answer 400. The prototype scope gives each instance its own injected request and response. Some
 * endpoints check permissions explicitly: push needs deploy, reindex and updateIndex need manage,
 * and the compact-index endpoints need read. The compact-index endpoints also answer 404 when
 * their feature flag is off.
 */
package org.talleto.addon.gems;

import java.io.File;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.handlers.GemsLocalRequestHandler;
import org.talleto.addon.gems.handlers.GemsRemoteRequestHandler;
import org.talleto.addon.gems.handlers.GemsVirtualRequestHandler;
import org.talleto.addon.gems.helpers.GemsRepositoryTypeHelper;
import org.talleto.common.ConstantValues;
import org.talleto.rest.common.util.PermissionHelper;
import org.talleto.security.ArtifactoryPermission;
import org.talleto.util.HttpUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
@Path("gems")
@RolesAllowed({"admin", "user"})
public class GemsResource {

    @Context
    private HttpServletRequest request;

    @Context
    private HttpServletResponse response;

    @Autowired
    private GemsRepositoryTypeHelper typeHelper;

    @Autowired
    private GemsLocalRequestHandler localHandler;

    @Autowired
    private GemsRemoteRequestHandler remoteHandler;

    @Autowired
    private GemsVirtualRequestHandler virtualHandler;

    @Autowired
    private PermissionHelper permissionHelper;

    @GET
    @Path("{repoKey: [^/]+}/{path: (?!api/).+}")
    public Response install(@PathParam("repoKey") String repoKey,
                            @PathParam("path") String path) {
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.handleInstall(repoKey, path, request, response);
            case REMOTE:
                return remoteHandler.handleInstall(repoKey, path, request, response);
            case VIRTUAL:
                return virtualHandler.handleInstall(repoKey, path, request, response);
        }
        // Reached for repository types with no gems handler.
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // HEAD requests use the same `handleInstall` as GET; each handler receives the request and can
    // tell them apart.
    @HEAD
    @Path("{repoKey: [^/]+}/{path: (?!api/).+}")
    public Response headInstall(@PathParam("repoKey") String repoKey,
                                @PathParam("path") String path) {
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.handleInstall(repoKey, path, request, response);
            case REMOTE:
                return remoteHandler.handleInstall(repoKey, path, request, response);
            case VIRTUAL:
                return virtualHandler.handleInstall(repoKey, path, request, response);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @POST
    @Path("{repoKey: [^/]+}/api/v1/gems")
    @Consumes("application/octet-stream")
    public Response push(@PathParam("repoKey") String repoKey, File gemfile) {
        // Deploy permission is checked before dispatch, so an unauthorised push never reaches a
        // handler.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.DEPLOY, true);
        // Remote repositories cannot accept pushes; they fall through to 400.
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.handlePush(repoKey, gemfile);
            case VIRTUAL:
                return virtualHandler.handlePush(repoKey, gemfile);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @DELETE
    @Path("{repoKey: [^/]+}/api/v1/gems/yank")
    public Response yank(@PathParam("repoKey") String repoKey,
                         @FormParam("gem_name") String gemName,
                         @FormParam("version") String version,
                         @FormParam("platform") String platform) {
        // Builds the gem file name from the form fields, for example `rails`, `7.0` and blank
        // platform → `rails-7.0.gem`; with platform `java` → `rails-7.0-java.gem`.
        String name = gemName + "-" + version + (StringUtils.isNotBlank(platform) ? "-" + platform: "") + "." + "gem";
        // Only local and virtual repositories support yanking; remote ones get 400.
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.handleYank(repoKey, name);
            case VIRTUAL:
                return virtualHandler.handleYank(repoKey, name);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @DELETE
    @Path("{repoKey: [^/]+}/{path: (?!api/).+}")
    public Response yank(@PathParam("repoKey") String repoKey,
                         @PathParam("path") String path) {
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                // Only the last path segment is used, so `gems/foo-1.0.gem` is yanked as
                // `foo-1.0.gem`.
                return localHandler.handleYank(repoKey, FilenameUtils.getName(path));
            case VIRTUAL:
                return virtualHandler.handleYank(repoKey, FilenameUtils.getName(path));
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @GET
    @Path("{repoKey: [^/]+}/api/v1/dependencies")
    @Produces("application/octet-stream")
    public Response dependencies(@PathParam("repoKey") String repoKey,
                                 @QueryParam("gems") String gems) {
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.handleDependencies(repoKey, gems);
            case REMOTE:
                // Remote and virtual handlers also receive the servlet request; the local handler
                // answers from its own index.
                return remoteHandler.handleDependencies(repoKey, gems, request);
            case VIRTUAL:
                return virtualHandler.handleDependencies(repoKey, gems, request);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @GET
    @Path("{repoKey: [^/]+}/api/v1/gems/{gemName: [^/\\.]+}{format: (|\\.xml|\\.json|\\.yaml)}")
    @Produces({"application/xml", "application/json", "application/yaml"})
    public Response info(@PathParam("repoKey") String repoKey,
                         @PathParam("gemName") String gemName,
                         @PathParam("format") String format) {
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                // The handler gets this repository's base URL for building links in the response.
                return localHandler.handleInfo(repoKey, gemName, format, requestUri(repoKey));
            case REMOTE:
                return remoteHandler.handleInfo(repoKey, gemName, format, requestUri(repoKey), request);
            case VIRTUAL:
                return virtualHandler.handleInfo(repoKey, gemName, format, requestUri(repoKey), request);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @GET
    @Path("{repoKey: [^/]+}/api/v1/search{format: (|\\.xml|\\.json|\\.yaml)}")
    @Produces({"application/xml", "application/json", "application/yaml"})
    public Response search(@PathParam("repoKey") String repoKey,
                           @PathParam("format") String format,
                           @QueryParam("query") String query) {
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                // `format` selects the response serialisation in the same way as for `info`.
                return localHandler.handleSearch(repoKey, format, query, requestUri(repoKey));
            case REMOTE:
                return remoteHandler.handleSearch(repoKey, format, query, requestUri(repoKey), request);
            case VIRTUAL:
                return virtualHandler.handleSearch(repoKey, format, query, requestUri(repoKey), request);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @POST
    @Path("{repoKey: [^/]+}/reindex")
    public Response reindex(@PathParam("repoKey") String repoKey) {
        // Reindexing requires manage permission on the repository.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.handleReindex(repoKey);
            case REMOTE:
                return remoteHandler.handleReindex(repoKey);
            case VIRTUAL:
                return virtualHandler.handleReindex(repoKey);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @POST
    @Path("{repoKey: [^/]+}/updateIndex")
    public Response updateIndex(@PathParam("repoKey") String repoKey) {
        // Same manage check as `reindex`; this call delegates to the handlers' `handleUpdateIndex`
        // instead.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.MANAGE);
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.handleUpdateIndex(repoKey);
            case REMOTE:
                return remoteHandler.handleUpdateIndex(repoKey);
            case VIRTUAL:
                return virtualHandler.handleUpdateIndex(repoKey);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @GET
    @Path("{repoKey: [^/]+}/api/v1/api_key{format: (|\\.json|\\.yaml)}")
    @Produces({"application/json", "application/yaml"})
    @RolesAllowed({"admin", "user"})
    public Response apiKey(@PathParam("repoKey") String repoKey,
                           @PathParam("format") String format) {
        // Always answered by the local handler from the current request, whatever the repository
        // type; `repoKey` is not used.
        return localHandler.handleApiKey(request, format);
    }

    @GET
    @Path("{repoKey: [^/]+}/api/v1/{apiCall: .+}")
    public Response apiCall(@PathParam("repoKey") String repoKey) {
        switch (typeHelper.typeOf(repoKey)) {
            case REMOTE:
                return remoteHandler.handleRemoteApiCall(repoKey, request);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // Answers every GET on a bare repository key with an empty 200.
    @GET
    @Path("{repoKey}")
    @Produces("application/json")
    public Response repoInfo() {
        // RubyGems expects repository information to exist
        return Response.ok().build();
    }

    @GET
    @Path("{repoKey: [^/]+}/versions")
    @Produces("text/plain")
    public Response versions(@PathParam("repoKey") String repoKey) {
        // With the compact-index flag off the endpoint behaves as if absent, before any permission
        // check.
        if (!ConstantValues.gemsCompactIndexEnabled.getBoolean()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Read permission is asserted before the repository type is resolved.
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.READ);
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.getVersions(repoKey, request);
            case REMOTE:
                return remoteHandler.getVersions(repoKey, request);
            case VIRTUAL:
                return virtualHandler.getVersions(repoKey, request);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    @GET
    @Path("{repoKey: [^/]+}/info/{packageName: [^/]+}")
    @Produces("text/plain")
    public Response packageIndex(@PathParam("repoKey") String repoKey,
                                 @PathParam("packageName") String packageName) {
        if (!ConstantValues.gemsCompactIndexEnabled.getBoolean()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        permissionHelper.assertPermission(repoKey, ArtifactoryPermission.READ);
        // Same flag and read check as `versions`; the virtual handler is called without the
        // servlet request.
        switch (typeHelper.typeOf(repoKey)) {
            case LOCAL:
                return localHandler.getPackageInfo(repoKey, packageName, request);
            case REMOTE:
                return remoteHandler.getPackageInfo(repoKey, packageName, request);
            case VIRTUAL:
                return virtualHandler.getPackageInfo(repoKey, packageName);
        }
        return Response.status(Response.Status.BAD_REQUEST).build();
    }

    // Produces the servlet context URL followed by `/` and the key, for example
    // `<context-url>/gems-local`.
    private String requestUri(String repoKey) {
        return HttpUtils.getServletContextUrl(request) + "/" + repoKey;
    }
}
