/*
 * Maps Chef REST paths to a ChefRepoHandler for the repository given at construction: universe,
 * cookbook listing, single cookbook, versions, download, delete, search and upload. Each resource
 * method only turns path and query parameters into handler arguments and returns the handler's
 * Response unchanged. Listing and search build a CookbookListCriteria, and version lookup and
 * delete rewrite underscores to dots. The class-level RolesAllowed limits every method to the
 * admin and user roles.
 */
package org.jalrenor.repomd.chef.rest;

import java.io.InputStream;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefWorkContext;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.chef.rest.handler.ChefRepoHandler;

/**
 * Responsible for chef REST methods
 */
@RolesAllowed({"admin", "user"})
public class ChefSubResource {
    private final ChefRepoHandler handler;
    private final Repo<ChefWorkContext> repo;
    // Read only by the download method, which hands it to the handler so the redirect can use the
    // request's base URL.
    private ChefRequestContext context;

    public ChefSubResource(Repo<ChefWorkContext> repo, ChefRepoHandler handler,
                           ChefRequestContext context) {
        this.handler = handler;
        this.repo = repo;
        this.context = context;
    }

    @GET
    @Path("universe")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response universe() {
        return handler.getUniverse(repo);
    }

    // A missing start query parameter becomes 0, as JAX-RS does for a primitive with no default.
    // Items falls back to 10 and order to NAME. The criteria are validated in the handler, not
    // here.
    @GET
    @Path("api/v1/cookbooks")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response cookbooks(@QueryParam("user") String user, @QueryParam("start") int start,
                              @QueryParam("items") @DefaultValue("10") int items,
                              @QueryParam("order") @DefaultValue("NAME") CookbookListCriteria.Order order) {
        CookbookListCriteria criteria = new CookbookListCriteria();
        criteria.setStart(start);
        criteria.setItems(items);
        criteria.setOrder(order);
        criteria.setUser(user);
        return handler.getCookbooks(repo, criteria);
    }

    @GET
    @Path("api/v1/cookbooks/{name}")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response getCookbook(@PathParam("name") String cookbookName) {
        return handler.getCookbook(repo, cookbookName);
    }

    // The path segment is the uploaded file name, not necessarily the cookbook name; the handler
    // strips a trailing ".tgz". The request body is passed as the archive stream.
    @POST
    @Path("api/v1/cookbooks/{name}")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response deployCookbook(@PathParam("name") String cookbookFileName, @QueryParam("category") String category,
                                   InputStream in) {
        return handler.deployCookbook(repo, cookbookFileName, category, in);
    }


    @GET
    @Path("api/v1/cookbooks/{name}/versions/{version}")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response cookbookVersion(@PathParam("name") String cookbookName,
                                    @PathParam("version") String cookbookVersion) {
        // suffix _ for url path param instead .
        String realCookbookVersion = cookbookVersion.replaceAll("_", ".");
        // Versions arrive with underscores in place of dots, so "1_2_3" becomes "1.2.3" before the
        // lookup; "latest" passes through unchanged.
        return handler.getCookbookVersion(repo, cookbookName, realCookbookVersion);
    }

    @GET
    @Path("api/v1/cookbooks/{name}/versions/{version}/download")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response downloadCookbookVersion(@PathParam("name") String cookbookName,
                                            @PathParam("version") String cookbookVersion) {
        // Unlike the lookup and delete paths, the version here is passed on without the
        // underscore-to-dot rewrite.
        return handler.downloadCookbookVersion(repo, context, cookbookName, cookbookVersion);
    }

    @DELETE
    @Path("api/v1/cookbooks/{name}/{version}")
    public Response deleteCookbookVersion(
            @PathParam("name") String cookbookName, @PathParam("version") String cookbookVersion) {
        // Same rewrite as the version lookup, so deleting ".../mybook/1_0_0" targets version
        // "1.0.0".
        String realCookbookVersion = cookbookVersion.replaceAll("_", ".");
        return handler.deleteCookbookVersion(repo, cookbookName, realCookbookVersion);
    }

    @GET
    @Path("api/v1/search")
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response searchCookbooks(@QueryParam("q") String term, @QueryParam("start") int start,
                                    @QueryParam("items") @DefaultValue("10") int items) {
        // Search always orders by RECENTLY_ADDED and sets no user; start and items follow the same
        // defaults as the listing.
        CookbookListCriteria criteria = new CookbookListCriteria();
        criteria.setStart(start);
        criteria.setItems(items);
        criteria.setOrder(CookbookListCriteria.Order.RECENTLY_ADDED);
        return handler.searchCookbooks(repo, term, criteria);
    }

    // Answers the bare sub-resource path with an empty 200.
    @GET
    @Produces(javax.ws.rs.core.MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        return Response.ok().build();
    }
}
