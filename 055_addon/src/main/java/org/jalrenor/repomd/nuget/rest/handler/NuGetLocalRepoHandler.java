/*
 * Answers NuGet v2 requests against one repository. Each feed, count or lookup builds a filter,
 * asks the repository's work context for an OData producer bound to that filter, and passes the
 * producer with the shared request context to a response builder that renders Atom or a plain-text
 * count. The request context is filled once in the constructor and read by every operation, and
 * the updates calls rewrite its search parameters before filtering. Downloads and deletes resolve
 * a file path through the index, then through conventional file names. A push reads the package
 * into memory, checks its .nuspec and the write permission, then stores it.
 */
package org.jalrenor.repomd.nuget.rest.handler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.odata.response.CountResponseBuilder;
import org.talleto.addon.nuget.odata.response.PackageEntryResponseBuilder;
import org.talleto.addon.nuget.odata.response.PackagesResponseBuilder;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.rest.NuGetUriInfoWrapper;
import org.talleto.addon.nuget.search.feed.Entry;
import org.talleto.addon.nuget.search.feed.Feed;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.talleto.addon.nuget.spec.NuSpecMetadata;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.NuGetMetadataExtractor;
import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.jalrenor.repomd.nuget.odata.filter.NuGetAcceptsAllFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdsFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPackagesFilterBase;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPartialIdFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetSearchFilter;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;
import org.odata4j.core.ODataVersion;

/**
 * Serves NuGet v2 on a local (or cache) repository: the OData feeds and counts over the repository's indexed
 * packages, downloads, pushes (stored as "&lt;id&gt;/&lt;id&gt;.&lt;version&gt;.nupkg") and deletes.
 */
public class NuGetLocalRepoHandler implements NuGetRepoHandler {

    /**
     * Media type of both the feed and the single-entry responses; each of these also carries the
     * OData V2 DataServiceVersion header.
     */
    private static final String ATOM = "application/atom+xml;charset=utf-8";

    private final String method;
    private final Repo<? extends NuGetWorkContext> repo;
    /**
     * Per-request state shared with the response builders: repository key, wrapped URI info,
     * headers, search parameters and base URL.
     */
    private final NuGetRequestContext context;

    public NuGetLocalRepoHandler(String method, Repo<? extends NuGetWorkContext> repo, UriInfo uriInfo,
            HttpHeaders httpHeaders) {
        // Passing null makes the full constructor parse the search parameters from the query
        // string itself.
        this(method, repo, uriInfo, httpHeaders, null);
    }

    public NuGetLocalRepoHandler(String method, Repo<? extends NuGetWorkContext> repo, UriInfo uriInfo,
            HttpHeaders httpHeaders, NuGetSearchParameters searchParameters) {
        this.method = method;
        this.repo = repo;
        context = new NuGetRequestContext();
        context.setRepoKey(repo.getId());
        // A UriInfo that is already wrapped is kept as is, so it is never wrapped twice.
        context.setUriInfo(uriInfo instanceof NuGetUriInfoWrapper ? uriInfo : new NuGetUriInfoWrapper(uriInfo));
        context.setHttpHeaders(httpHeaders);
        // Must come after setUriInfo, because the parameters are parsed from the wrapped URI
        // info's query; the work context decides whether IsLatestVersion terms are stripped from
        // $filter.
        context.setNuGetSearchParameters(searchParameters != null ? searchParameters :
                new NuGetSearchParameters(context.getUriInfo().getQueryParameters(),
                        repo.getWorkContext().shouldIgnoreIsLatestVersionFilter()));
        context.setRequestBaseUrl(repo.getWorkContext().getBaseUrl());
    }

    public String getMethod() {
        return method;
    }

    @Override
    public Response publish(String path, FormDataMultiPart formDataMultiPart) {
        // The part named "package" is preferred; without it the first body part is taken, so a
        // client that names its part differently still gets through, while a null form or one with
        // no parts gives 400.
        BodyPart packagePart = formDataMultiPart == null ? null : formDataMultiPart.getField("package");
        if (packagePart == null && formDataMultiPart != null && !formDataMultiPart.getBodyParts().isEmpty()) {
            packagePart = formDataMultiPart.getBodyParts().get(0);
        }
        if (packagePart == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Unable to find 'package' field in request form data.").build();
        }
        // The upload is buffered whole because it is needed twice: once to parse the .nuspec and
        // once to write the file.
        byte[] packageBytes;
        // FormDataBodyPart is read through getValueAs and other parts through getEntityAs;
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = packagePart instanceof FormDataBodyPart ?
                ((FormDataBodyPart) packagePart).getValueAs(InputStream.class) :
                packagePart.getEntityAs(InputStream.class)) {
            packageBytes = IOUtils.toByteArray(in);
        } catch (IOException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Unable to read the package: " +
                    e.getMessage()).build();
        }
        NuSpecMetadata metadata;
        try {
            metadata = NuGetMetadataExtractor.readNuSpec(new ByteArrayInputStream(packageBytes)).getMetadata();
        } catch (IOException | IllegalArgumentException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity("Invalid NuGet package: " + e.getMessage())
                    .build();
        }
        if (metadata == null || !metadata.isValid()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Invalid NuGet package: the .nuspec has no id or version.").build();
        }
        // Storage layout: id "NuGet.Core" with version "2.5.0" gives
        // "NuGet.Core/NuGet.Core.2.5.0.nupkg", so a second push of the same id and version targets
        // the same path.
        String packagePath = metadata.getId() + "/" + metadata.getId() + "." + metadata.getVersion() + ".nupkg";
        // Permission is checked on the computed path, not on the request path, and before anything
        // is written.
        if (!repo.canWrite(packagePath)) {
            return Response.status(Response.Status.FORBIDDEN)
                    .entity("No permission to deploy '" + packagePath + "' to '" + repo.getId() + "'.").build();
        }
        repo.write(packagePath, new ByteArrayInputStream(packageBytes));
        return Response.status(Response.Status.CREATED)
                .entity("Successfully published NuPkg to: " + repo.getId() + "/" + packagePath).build();
    }

    @Override
    public Response search() {
        NuGetSearchParameters params = context.getNuGetSearchParameters();
        return feed("Search", new NuGetSearchFilter(params.getSearchTerm(), params.isIncludePreRelease()));
    }

    @Override
    public Response searchCount() {
        NuGetSearchParameters params = context.getNuGetSearchParameters();
        return count(new NuGetSearchFilter(params.getSearchTerm(), params.isIncludePreRelease()));
    }

    @Override
    public Response download(String id, String version) {
        // The index's answer wins; only a blank one falls back to probing file names, and null
        // from both gives 404.
        String path = repo.getWorkContext().getPackagePath(id, version);
        if (StringUtils.isBlank(path)) {
            path = findPackagePath(id, version);
        }
        if (path == null) {
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to find NuPkg '" + id + "' version '" +
                    version + "' in the repository '" + repo.getId() + "'.").build();
        }
        // The request headers travel with the path into the repository download.
        return repo.download(new DownloadContext(path, context.getHttpHeaders()));
    }

    @Override
    public Response delete(String id, String version) {
        String path = repo.getWorkContext().getPackagePath(id, version);
        if (StringUtils.isBlank(path)) {
            path = findPackagePath(id, version);
        }
        if (path == null) {
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to find NuPkg '" + id + "-" +
                    version + "' in the repository '" + repo.getId() + "'.").build();
        }
        // A false result from the repository becomes 403 rather than a server error.
        if (!repo.delete(path)) {
            return Response.status(Response.Status.FORBIDDEN).entity("Unable to delete '" + path + "' from '" +
                    repo.getId() + "'.").build();
        }
        return Response.ok().entity("Successfully removed '" + repo.getId() + ":" + path + "'").build();
    }

    /**
     * The package file by its conventional name, when the index does not know it.
     */
    private String findPackagePath(String id, String version) {
        // Tries the nested layout that publish writes, then a flat file at the root: id "A",
        // version "1.0" checks "A/A.1.0.nupkg", then "A.1.0.nupkg"; null when neither exists.
        for (String path : new String[]{id + "/" + id + "." + version + ".nupkg", id + "." + version + ".nupkg"}) {
            if (repo.exists(path)) {
                return path;
            }
        }
        return null;
    }

    @Override
    public Response findPackagesById() {
        return feed("FindPackagesById", new NuGetByIdFilter(context.getNuGetSearchParameters().getId()));
    }

    @Override
    public Response findPackagesByIdCount() {
        return count(new NuGetByIdFilter(context.getNuGetSearchParameters().getId()));
    }

    @Override
    public Response packageEntry(String id) {
        // The accept-all filter lets the entry key alone select the package; a null entry gives
        // 404.
        Entry entry = new PackageEntryResponseBuilder(producer(new NuGetAcceptsAllFilter()), context)
                .createResponse(id);
        if (entry == null) {
            return Response.status(Response.Status.NOT_FOUND).entity("Unable to find package entry " + id).build();
        }
        return Response.ok(entry, ATOM).header("DataServiceVersion", ODataVersion.V2.asString).build();
    }

    @Override
    public Response packages() {
        return feed("Packages", new NuGetAcceptsAllFilter());
    }

    @Override
    public Response packagesCount() {
        return count(new NuGetAcceptsAllFilter());
    }

    /**
     * The versions above the ones the client has; without includeAllVersions only the latest of each id.
     */
    @Override
    public Response updates() {
        // Must run before the filter is built, because it rewrites the $filter that the producer
        // reads.
        latestOnlyUnlessAllVersions();
        return feed("GetUpdates", updatesFilter());
    }

    @Override
    public Response updatesCount() {
        latestOnlyUnlessAllVersions();
        return count(updatesFilter());
    }

    private NuGetByIdsFilter updatesFilter() {
        NuGetSearchParameters params = context.getNuGetSearchParameters();
        // Both lists arrive pipe-separated; a missing parameter becomes an empty string and so an
        // empty array, and StringUtils.split drops empty tokens, so "A||B" yields two ids.
        String[] ids = StringUtils.split(StringUtils.defaultString(params.getPackageIds()), '|');
        String[] versions = StringUtils.split(StringUtils.defaultString(params.getVersions()), '|');
        Map<String, String> idToVersion = new LinkedHashMap<>();
        // Pairs by position: ids "A|B|C" with versions "1.0|2.0" give A to 1.0, B to 2.0 and C to
        // null. The LinkedHashMap keeps request order; a repeated id keeps its first position but
        // takes the last version.
        for (int i = 0; i < ids.length; i++) {
            idToVersion.put(ids[i], i < versions.length ? versions[i] : null);
        }
        return new NuGetByIdsFilter(idToVersion, params.isIncludePreRelease());
    }

    private void latestOnlyUnlessAllVersions() {
        NuGetSearchParameters params = context.getNuGetSearchParameters();
        if (!params.isIncludeAllVersions()) {
            // The property appended depends on includePrerelease.
            String latest = params.isIncludePreRelease() ? "IsAbsoluteLatestVersion" : "IsLatestVersion";
            // The client's filter is parenthesised so its own "or" terms cannot bind to the added
            // condition: "Id eq 'A'" becomes "(Id eq 'A') and IsLatestVersion".
            String filter = StringUtils.isBlank(params.getFilter()) ? latest : "(" + params.getFilter() + ") and " +
                    latest;
            // Written into the query and then reparsed, so the new search parameters carry the
            // combined filter with the same normalisation as the original request.
            context.getUriInfo().getQueryParameters().putSingle("$filter", filter);
            context.setNuGetSearchParameters(new NuGetSearchParameters(context.getUriInfo().getQueryParameters(),
                    params.isIgnoreIsLatestVersionFilter()));
        }
    }

    /**
     * The ids that start with the partial id (all ids when blank), sorted, at most 30.
     */
    public Response packageIds(String partialId, boolean includePrerelease) {
        // A blank partial id searches with a null term; the prerelease flag is applied again in
        // the stream because the partial-id filter takes no such flag.
        NuGetPackagesFilterBase filter = StringUtils.isBlank(partialId) ? new NuGetSearchFilter(null,
                includePrerelease) : new NuGetPartialIdFilter(partialId);
        // distinct compares exactly while the sort ignores case, so "Foo" and "foo" both appear,
        // side by side; the limit comes after sorting, so these are the first 30 alphabetically.
        List<String> ids = packagesOf(filter).stream()
                .filter(p -> includePrerelease || !p.getIsPrerelease())
                .map(PackageEntityV2::getId).distinct().sorted(String.CASE_INSENSITIVE_ORDER).limit(30)
                .collect(Collectors.toList());
        return Response.ok(ids, MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * The versions of the package id, lowest first.
     */
    public Response packageVersions(String packageId, boolean includePrerelease) {
        // semVerCompareTo orders by version rather than by text, so "1.10.0" comes after "1.9.0".
        List<String> versions = packagesOf(new NuGetByIdFilter(packageId)).stream()
                .filter(p -> includePrerelease || !p.getIsPrerelease())
                .map(PackageEntityV2::getVersion).distinct()
                .sorted(NuGetV3LocalAndVirtualCommon::semVerCompareTo)
                .collect(Collectors.toList());
        return Response.ok(versions, MediaType.APPLICATION_JSON_TYPE).build();
    }

    @SuppressWarnings("unchecked")
    private List<PackageEntityV2> packagesOf(NuGetPackagesFilterBase filter) {
        List<PackageEntityV2> packages = new ArrayList<>();
        // The extension of every producer entity is collected; entities without one yield null and
        // are dropped next, and an empty result becomes an immutable empty list.
        producer(filter).getEntities("Packages", null).getEntities()
                .forEach(entity -> packages.add(entity.findExtension(Entry.class)));
        packages.removeIf(p -> p == null);
        return packages.isEmpty() ? Collections.emptyList() : packages;
    }

    private org.odata4j.producer.ODataProducer producer(NuGetPackagesFilterBase filter) {
        // A producer is requested on each call with the given filter; none is kept in a field.
        return repo.getWorkContext().getODataProducer(filter);
    }

    private Response feed(String title, NuGetPackagesFilterBase filter) {
        Feed feed = new PackagesResponseBuilder(producer(filter), context).createResponse(title, true, false);
        return Response.ok(feed, ATOM).header("DataServiceVersion", ODataVersion.V2.asString).build();
    }

    private Response count(NuGetPackagesFilterBase filter) {
        // The count goes out as a plain-text decimal string.
        long count = new CountResponseBuilder(producer(filter), context).createResponse();
        return Response.ok(Long.toString(count), "text/plain;charset=utf-8")
                .header("DataServiceVersion", ODataVersion.V2.asString).build();
    }
}
