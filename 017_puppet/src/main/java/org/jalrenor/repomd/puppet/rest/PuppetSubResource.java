/*
 * Exposes JAX-RS GET and HEAD endpoints for a Puppet module repository and hands each request to a
 * PuppetRepoHandler supplied at construction. Before delegating, the methods normalize or check
 * their inputs: query module names are converted from slash to hyphen form, path slugs are matched
 * against fixed patterns, and negative limit and offset values are replaced. Invalid input is
 * reported by throwing WebApplicationException with a 400 response and a JSON body. Callers must
 * hold the admin or user role.
 */
package org.jalrenor.repomd.puppet.rest;

import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.FILENAME;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.LIMIT;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.MODULE;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.MODULE_GROUPS;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.OFFSET;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.QUERY;
import static org.jalrenor.repomd.puppet.rest.PuppetSubResourceConstants.RELEASE;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.security.RolesAllowed;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.puppet.rest.handler.PuppetRepoHandler;

@RolesAllowed({"admin", "user"})
@SuppressWarnings("unused")
public class PuppetSubResource {

    // The field is shared by all endpoints; the constructor rejects null, so no method needs its
    // own null check.
    private final PuppetRepoHandler handler;

    public PuppetSubResource(@Nonnull PuppetRepoHandler handler) {
        this.handler = Objects.requireNonNull(handler, "handler is required");
    }

    /*
     * Get modules
     */
    @GET
    @Path("v3/modules")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getModulesInfo(@QueryParam(QUERY) String query,
                                   @QueryParam(MODULE_GROUPS) String moduleGroups,
                                   @QueryParam(LIMIT) int limit,
                                   @QueryParam(OFFSET) int offset) {
        // Missing limit and offset parameters arrive as 0, because JAX-RS defaults absent
        // primitive ints to zero. A non-blank query selects a search; otherwise the root listing
        // is returned.
        if (StringUtils.isNotBlank(query)) {
            // This is a search operation, and so it must not fail if the name is not valid.
            query = normalizeModules(query, "query", false);
            return handler.getModules(query, moduleGroups, normalizeLimit(limit), normalizeOffset(offset));
        }
        return handler.getRootModules(moduleGroups, normalizeLimit(limit), normalizeOffset(offset));
    }

    /*
     * Get a single module by slug. Example: GET v3/modules/puppetlabs-stdlib
     */
    @GET
    @Path("v3/modules/{module}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getModuleInfo(@PathParam(MODULE) String module) {
        // Malformed slugs are rejected with 400 before the handler looks anything up.
        return handler.getModule(validateModuleName(module));
    }

    /*
     * Get releases
     */
    @GET
    @Path("v3/releases")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReleasesInfo(@QueryParam(MODULE) String module,
                                    @QueryParam(MODULE_GROUPS) String moduleGroups,
                                    @QueryParam(LIMIT) int limit,
                                    @QueryParam(OFFSET) int offset) {
        // Here the third argument is true, so a bare name such as ugh is rejected with 400.
        // getModulesInfo passes false and lets the same name through as a search term.
        if (StringUtils.isNotBlank(module)) {
            // A full <author>-<module> name is required here.
            module = normalizeModules(module, "query", true);
            return handler.getReleases(module, moduleGroups, normalizeLimit(limit), normalizeOffset(offset));
        }
        return handler.getRootReleases(moduleGroups, normalizeLimit(limit), normalizeOffset(offset));
    }

    /*
     * Get release by slug=<author>-<modulename>-<module version>
     */
    @GET
    @Path("v3/releases/{release}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getReleaseInfo(@PathParam(RELEASE) String release) {
        // Only slugs with a three-part numeric version reach the handler.
        return handler.getRelease(validateReleaseName(release));
    }

    /*
     * Retrieve module contents from the file server
     */
    @GET
    @Path("v3/files/{filename}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    public Response downloadFile(@PathParam(FILENAME) String filename) {
        return handler.download(filename);
    }


    @HEAD
    @Path("v3/files/{filename}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM, MediaType.APPLICATION_JSON})
    public Response downloadFileHead(@PathParam(FILENAME) String filename) {
        // Delegates to the same handler as GET.
        return handler.download(filename);
    }

    /*
     * Repository root; responds with an empty 200.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response repoInfo() {
        // With no Path annotation, this method serves the sub-resource's own path and makes no
        // handler call.
        return Response.ok().build();
    }

    // Only negative values change: -5 becomes 1, while 0 and positive values pass through
    // unchanged.
    private int normalizeLimit(int limit) {
        return limit < 0 ? 1 : limit;   // negative limits fall back to one result
    }

    private int normalizeOffset(int offset) {
        return offset < 0 ? 0 : offset;  // start from beginning if the offset is negative
    }

    /**
     * Convert into form that we store them in Artifactory
     *     puppetlabs/apache -> puppetlabs-apache
     *     derp-derp -> derp-derp
     *     ugh -> ugh
     */
    private String normalizeModules(String module, String paramName, boolean failOnPartialInvalidName) {
        // Blank and null are tested again here, although callers already check isNotBlank, so the
        // method handles such input when used on its own.
        if (StringUtils.isBlank(module)) {
            throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(new ErrorResponseModel("'" + paramName + "' parameter is required"))
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .build());
        }
        // Every slash becomes a hyphen, so puppetlabs/apache becomes puppetlabs-apache; a name
        // that is already hyphenated is returned as is.
        String normalizedModuleName = module.contains("/") ? module.replace("/", "-") : module;
        if (failOnPartialInvalidName && !normalizedModuleName.contains("-")) {
            // This body is built by hand as JSON, while the other errors use ErrorResponseModel.
            // escapeJava escapes quotes and backslashes in the user's text before it is placed
            // inside the string literal.
            String msg = "{\n  \"errors\": [\n    \"'" + StringEscapeUtils.escapeJava(module) + "' is not a valid full modulename\"\n  ]\n}";
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(msg).type(MediaType.APPLICATION_JSON_TYPE).build());
        }
        return normalizedModuleName;
    }

    /**
     * Ensure the module name begins with a letter and contains valid chars.
     */
    private String validateModuleName(String module) {
        // The author is letters and digits, followed by one hyphen and a module name that starts
        // with a letter and continues with letters, digits or underscores. puppetlabs-stdlib
        // passes; puppetlabs-1std and puppetlabs/stdlib fail. The blank test comes first, so null
        // is rejected without calling matches.
        if (StringUtils.isNotBlank(module) && module.matches("[A-Za-z0-9]+-[A-Za-z][A-Za-z0-9_]*")) {
            return module;
        }
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorResponseModel("'" + module + "' is not a valid module slug"))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build());
    }

    /**
     * Ensure the release slug has the form <author>-<module>-<major>.<minor>.<patch>.
     */
    private String validateReleaseName(String release) {
        // The same author and module rules apply, followed by a hyphen and three dot-separated
        // numbers without leading zeros. puppetlabs-stdlib-4.13.0 passes, while endings of -4.13
        // or -04.13.0 fail.
        if (StringUtils.isNotBlank(release) && release.matches("[A-Za-z0-9]+-[A-Za-z][A-Za-z0-9_]*-(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)")) {
            return release;
        }
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(new ErrorResponseModel("'" + release + "' is not a valid release slug"))
                .type(MediaType.APPLICATION_JSON_TYPE)
                .build());
    }

}
