/*
 * Maps the v3 URL layout of one repository onto handler calls. Every route first asks the work
 * context whether authorization must be forced, and if so it answers 401 with a Basic challenge
 * before any handler runs. The v3 routes pass the captured registration segment to the v3 handler,
 * together with whether it is the SemVer 2 one. The bare download route goes to the v2 handler
 * instead. JSON answers pass through json(), while downloads are returned as the handler gives
 * them.
 */
package org.jalrenor.repomd.nugetv3.rest;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;
import org.jalrenor.repomd.nugetv3.rest.handler.NuGetV3RepoHandler;

/**
 * The NuGet v3 API of one repository, under /api/nuget/v3/&lt;repoKey&gt;: the service index (index.json), the
 * search (query), the registrations (registration/ and registration-semver2/: &lt;id&gt;/index.json,
 * &lt;id&gt;/page/&lt;lower&gt;/&lt;upper&gt;.json, &lt;id&gt;/&lt;version&gt;.json) and the package downloads.
 */
public class NuGetV3SubResource {

    /**
     * Matches either "registration" or "registration-semver2" as one path segment and captures it,
     * so every registration route serves both variants.
     */
    private static final String REGISTRATION = "{registration: registration(-semver2)?}";

    private final NuGetV3RepoHandler v3Handler;
    private final NuGetRepoHandler v2Handler;
    private final Repo<NuGetV3WorkContext> repo;
    private final HttpServletRequest request;
    private final HttpHeaders headers;

    /**
     * Holds per-request objects; request and headers are only handed on to the v3 download.
     */
    public NuGetV3SubResource(NuGetV3RepoHandler v3Handler, NuGetRepoHandler v2Handler,
            Repo<NuGetV3WorkContext> repo, HttpServletRequest request, HttpHeaders headers) {
        this.v3Handler = v3Handler;
        this.v2Handler = v2Handler;
        this.repo = repo;
        this.request = request;
        this.headers = headers;
    }

    /**
     * The optional group lets both the bare repository URL and index.json return the service
     * index.
     */
    @GET
    @Path("{index: (index\\.json)?}")
    public Response feed() {
        if (repo.getWorkContext().shouldForceAuthorization()) {
            return unauthorized();
        }
        return json(v3Handler.feed(repo));
    }

    /**
     * The defaults are skip 0, take 20 and no prerelease; semVerLevel may be null and is passed on
     * unchanged.
     */
    @GET
    @Path("query")
    public Response search(@QueryParam("q") String q, @QueryParam("skip") @DefaultValue("0") int skip,
            @QueryParam("take") @DefaultValue("20") int take,
            @QueryParam("prerelease") @DefaultValue("false") boolean preRelease,
            @QueryParam("semVerLevel") String semVerLevel) {
        if (repo.getWorkContext().shouldForceAuthorization()) {
            return unauthorized();
        }
        return json(v3Handler.search(repo, q, skip, take, preRelease, semVerLevel));
    }

    @GET
    @Path(REGISTRATION + "/{id}/index.json")
    public Response registration(@PathParam("registration") String registration, @PathParam("id") String id) {
        if (repo.getWorkContext().shouldForceAuthorization()) {
            return unauthorized();
        }
        return json(v3Handler.registration(repo, id, registration, isSemVer2(registration)));
    }

    @GET
    @Path(REGISTRATION + "/{id}/page/{lower}/{upper}.json")
    public Response registrationPage(@PathParam("registration") String registration, @PathParam("id") String id,
            @PathParam("lower") String lower, @PathParam("upper") String upper) {
        if (repo.getWorkContext().shouldForceAuthorization()) {
            return unauthorized();
        }
        return json(v3Handler.registrationPage(repo, id, registration, lower, upper, isSemVer2(registration)));
    }

    /**
     * The version segment may not contain a slash, so "Foo/page/1.0/2.0.json" cannot match this
     * route and goes to the page route.
     */
    @GET
    @Path(REGISTRATION + "/{id}/{version: [^/]+}.json")
    public Response registrationSpecificVersion(@PathParam("registration") String registration,
            @PathParam("id") String id, @PathParam("version") String version) {
        if (repo.getWorkContext().shouldForceAuthorization()) {
            return unauthorized();
        }
        return json(v3Handler.registrationSpecificPackageVersion(repo, id, registration, version,
                isSemVer2(registration)));
    }

    /**
     * The first group picks the registration variant; the second accepts both "Download" and
     * "package" and is not passed on.
     */
    @GET
    @Path(REGISTRATION + "/{download: (Download|package)}/{id}/{version}")
    public Response download(@PathParam("registration") String registration, @PathParam("id") String id,
            @PathParam("version") String version) {
        if (repo.getWorkContext().shouldForceAuthorization()) {
            return unauthorized();
        }
        return v3Handler.download(repo, id, registration, version, isSemVer2(registration), request, headers);
    }

    /**
     * Without a registration segment the package is served by the v2 handler, and the v3 handler
     * is not called.
     */
    @GET
    @Path("{download: (Download|package)}/{id}/{version}")
    public Response v2Download(@PathParam("id") String id, @PathParam("version") String version) {
        if (repo.getWorkContext().shouldForceAuthorization()) {
            return unauthorized();
        }
        return v2Handler.download(id, version);
    }

    /**
     * Returns true only for the "registration-semver2" segment, since the path pattern admits no
     * other ending.
     */
    private static boolean isSemVer2(String registration) {
        return registration.endsWith("-semver2");
    }

    /**
     * Forces application/json onto successful string answers while keeping their status, entity
     * and headers. Any other status, or an entity that is not a string, is returned untouched; for
     * example, the text of a 404 keeps its own type.
     */
    private static Response json(Response response) {
        if (response.getEntity() instanceof String && response.getStatus() == 200) {
            return Response.fromResponse(response).type(MediaType.APPLICATION_JSON_TYPE).build();
        }
        return response;
    }

    /**
     * The Basic challenge asks the client to retry with credentials.
     */
    private static Response unauthorized() {
        return Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"Artifactory Realm\"")
                .build();
    }
}
