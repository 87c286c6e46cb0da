/*
 * Maps the JAX-RS paths of a NuGet v2 endpoint onto a repository handler. Every GET first checks
 * the work context's authorization flags, then either writes its own XML (service document,
 * $metadata) or delegates to the handler. For feeds and entries, toXml turns the handler's Feed or
 * Entry entity into Atom XML with XStream. PUT and DELETE go straight to the handler without the
 * flag check, and autocomplete works only when the handler is a local one.
 */
package org.jalrenor.repomd.nuget.rest;

import com.thoughtworks.xstream.XStream;

import java.io.StringWriter;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.search.feed.Author;
import org.talleto.addon.nuget.search.feed.Entry;
import org.talleto.addon.nuget.search.feed.Feed;
import org.talleto.addon.nuget.search.feed.Link;
import org.talleto.addon.nuget.search.feed.Properties;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.repomd.nuget.odata.filter.NuGetAcceptsAllFilter;
import org.odata4j.format.xml.EdmxFormatWriter;
import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.jalrenor.repomd.nuget.rest.handler.NuGetRepoHandler;

/**
 * The NuGet v2 (OData) API of one repository, under /api/nuget/&lt;repoKey&gt;: the service document, $metadata,
 * Packages(), Packages(Id=..,Version=..), Search(), FindPackagesById(), GetUpdates() (each with /$count), package
 * downloads (Download/&lt;id&gt;/&lt;version&gt; or package/&lt;id&gt;/&lt;version&gt;), push (PUT, a multipart
 * "package") and delete (DELETE &lt;id&gt;/&lt;version&gt;), and the package id and version autocomplete.
 */
public class NuGetSubResource {

    /**
     * Media type of every XML body this class writes itself.
     */
    private static final String XML = "application/xml;charset=utf-8";

    private final NuGetRepoHandler handler;
    private final NuGetWorkContext workContext;

    public NuGetSubResource(NuGetRepoHandler handler, NuGetWorkContext workContext) {
        this.handler = handler;
        this.workContext = workContext;
    }

    @GET
    public Response root() {
        // The root document is the only GET with an exception: under forced authorization it is
        // still served when the repository allows anonymous root GETs.
        if (workContext.shouldForceAuthorization() && !workContext.repoAllowsAnonymousRootGet()) {
            return unauthorized();
        }
        // The trailing slash makes relative hrefs resolve under the repository URL: with base
        // ".../repo/", "Packages" resolves to ".../repo/Packages", while without it the last path
        // segment would be replaced.
        String base = PathUtils.addTrailingSlash(workContext.getBaseUrl());
        String document = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n" +
                "<service xml:base=\"" + base + "\" xmlns:atom=\"http://www.w3.org/2005/Atom\" " +
                "xmlns:app=\"http://www.w3.org/2007/app\" xmlns=\"http://www.w3.org/2007/app\">\n" +
                "  <workspace>\n    <atom:title>Default</atom:title>\n" +
                "    <collection href=\"Packages\">\n      <atom:title>Packages</atom:title>\n    </collection>\n" +
                "  </workspace>\n</service>";
        return Response.ok(document, XML).header("DataServiceVersion", "1.0;").build();
    }

    @GET
    @Path("$metadata")
    public Response metadata() {
        if (workContext.shouldForceAuthorization()) {
            return unauthorized();
        }
        StringWriter metadata = new StringWriter();
        // The schema comes from a producer built with the accept-all filter, since no request
        // filter applies to $metadata.
        EdmxFormatWriter.write(workContext.getODataProducer(new NuGetAcceptsAllFilter()).getMetadata(), metadata);
        return Response.ok(metadata.toString(), XML).header("DataServiceVersion", "1.0;").build();
    }

    @GET
    @Path("{call: (Packages|Search|FindPackagesById|GetUpdates)(\\(\\))?}")
    public Response feed(@PathParam("call") String call) {
        if (workContext.shouldForceAuthorization()) {
            return unauthorized();
        }
        switch (StringUtils.removeEnd(call, "()")) {
            case "Search":
                return toXml(handler.search());
            case "FindPackagesById":
                return toXml(handler.findPackagesById());
            case "GetUpdates":
                return toXml(handler.updates());
            default:
                return toXml(handler.packages());
        }
    }

    @GET
    @Path("{call: (Packages|Search|FindPackagesById|GetUpdates)(\\(\\))?}/{count: \\$count}")
    public Response count(@PathParam("call") String call) {
        if (workContext.shouldForceAuthorization()) {
            return unauthorized();
        }
        switch (StringUtils.removeEnd(call, "()")) {
            case "Search":
                return handler.searchCount();
            case "FindPackagesById":
                return handler.findPackagesByIdCount();
            case "GetUpdates":
                return handler.updatesCount();
            default:
                return handler.packagesCount();
        }
    }

    @GET
    @Path("{entry: Packages\\(.+\\)}")
    public Response packageEntry(@PathParam("entry") String entry) {
        if (workContext.shouldForceAuthorization()) {
            return unauthorized();
        }
        return toXml(handler.packageEntry(StringUtils.removeStart(entry, "Packages")));
    }

    @GET
    @Path("{download: (Download|package|api/v2/package)}/{id}/{version}")
    public Response download(@PathParam("id") String id, @PathParam("version") String version) {
        if (workContext.shouldForceAuthorization()) {
            return unauthorized();
        }
        return handler.download(id, version);
    }

    @PUT
    @Path("{path: .*}")
    public Response publish(@PathParam("path") String path, FormDataMultiPart formDataMultiPart) {
        return handler.publish(path, formDataMultiPart);
    }

    @PUT
    public Response publishToRoot(FormDataMultiPart formDataMultiPart) {
        return handler.publish("", formDataMultiPart);
    }

    @DELETE
    @Path("{prefix: (api/v2/package/)?}{id}/{version}")
    public Response delete(@PathParam("id") String id, @PathParam("version") String version) {
        return handler.delete(id, version);
    }

    @GET
    @Path("package-ids")
    public Response packageIds(@QueryParam("partialId") String partialId,
            @QueryParam("includePrerelease") boolean includePrerelease) {
        if (workContext.shouldForceAuthorization()) {
            return unauthorized();
        }
        // Checked before the cast, so a non-local handler gets a 400 response instead of a
        // ClassCastException.
        if (!(handler instanceof NuGetLocalRepoHandler)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("This operation can only be performed on local repositories.").build();
        }
        return ((NuGetLocalRepoHandler) handler).packageIds(partialId, includePrerelease);
    }

    @GET
    @Path("package-versions/{id}")
    public Response packageVersions(@PathParam("id") String id,
            @QueryParam("includePrerelease") boolean includePrerelease) {
        if (workContext.shouldForceAuthorization()) {
            return unauthorized();
        }
        if (!(handler instanceof NuGetLocalRepoHandler)) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("This operation can only be performed on local repositories.").build();
        }
        return ((NuGetLocalRepoHandler) handler).packageVersions(id, includePrerelease);
    }

    private static Response unauthorized() {
        // A 401 with a Basic challenge, so clients ask for credentials.
        return Response.status(Response.Status.UNAUTHORIZED).header("WWW-Authenticate", "Basic realm=\"Artifactory Realm\"")
                .build();
    }

    /**
     * A feed or an entry of the handler written as Atom XML.
     */
    static Response toXml(Response response) {
        Object entity = response.getEntity();
        // Any other entity, or none, passes through unchanged.
        if (!(entity instanceof Feed) && !(entity instanceof Entry)) {
            return response;
        }
        if (entity instanceof Entry) {
            ((Entry) entity).setAddXmlAttributes(true);
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\n" + xStream().toXML(entity);
        // fromResponse keeps the handler's status and headers and replaces only the entity with
        // the XML string.
        return Response.fromResponse(response).entity(xml).build();
    }

    static XStream xStream() {
        // A new XStream is built for each call; processAnnotations registers the five feed
        // classes, so their annotations rather than the class names drive the XML.
        XStream xStream = new XStream();
        xStream.processAnnotations(new Class[]{Feed.class, Entry.class, Link.class, Properties.class, Author.class});
        return xStream;
    }

}
