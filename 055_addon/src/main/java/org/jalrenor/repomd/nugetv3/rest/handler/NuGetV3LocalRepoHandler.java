/*
 * Answers the v3 operations of a local repository by asking the work context for stored package
 * properties and shaping them with the shared builders. Lookups by id go through properties(),
 * which filters on "nuget.id" and turns a null answer into an empty list, so each registration
 * route can report 404 when nothing matches. Registration URLs are the v3 URL plus the requested
 * registration segment, so SemVer 2 and plain clients each get links back into their own variant.
 */
package org.jalrenor.repomd.nugetv3.rest.handler;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.repomd.DownloadContext;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPageItem;
import org.jalrenor.repomd.nugetv3.model.SearchResultData;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;

/**
 * Serves NuGet v3 on a local (or cache) repository from its indexed packages' metadata.
 */
public class NuGetV3LocalRepoHandler implements NuGetV3RepoHandler {

    /**
     * Builds the service index from the work context's base and v3 URLs; nothing is looked up, so
     * this route does not answer 404.
     */
    @Override
    public Response feed(Repo<NuGetV3WorkContext> repo) {
        return json(NuGetV3LocalAndVirtualCommon.getRootFeedDocumentEntity(repo));
    }

    /**
     * Puts every stored version of the id into one inline page; an empty lookup gives 404 instead
     * of an index with count 0.
     */
    @Override
    public Response registration(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
            boolean isSemVer2Endpoint) {
        List<RegistrationResultPageItem> items = items(repo, packageId, registrationPath, isSemVer2Endpoint);
        if (items.isEmpty()) {
            return notFound(packageId, repo);
        }
        return json(NuGetV3LocalAndVirtualCommon.toJson(NuGetV3LocalAndVirtualCommon
                .registrationResultPageItemsToRegistrationResult(items, registrationUrl(repo, registrationPath))));
    }

    /**
     * A package with no versions at all answers 404 before the requested bounds are looked at.
     */
    @Override
    public Response registrationPage(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
            String lower, String upper, boolean isSemVer2Endpoint) {
        List<RegistrationResultPageItem> items = items(repo, packageId, registrationPath, isSemVer2Endpoint);
        if (items.isEmpty()) {
            return notFound(packageId, repo);
        }
        return json(NuGetV3LocalAndVirtualCommon.toJson(NuGetV3LocalAndVirtualCommon
                .registrationResultPageItemsToRegistrationResultPage(items, packageId, lower, upper,
                        registrationUrl(repo, registrationPath))));
    }

    @Override
    public Response registrationSpecificPackageVersion(Repo<NuGetV3WorkContext> repo, String packageId,
            String registrationPath, String version, boolean isSemVer2Endpoint) {
        // Both sides drop build metadata and are compared ignoring case, so a request for
        // "1.0.0-BETA+x" finds a stored "1.0.0-beta+y".
        List<Properties> versions = properties(repo, packageId, isSemVer2Endpoint).stream()
                .filter(p -> StringUtils.equalsIgnoreCase(NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(
                        p.getVersion()), NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(version)))
                .collect(Collectors.toList());
        if (versions.isEmpty()) {
            return notFound(packageId + " " + version, repo);
        }
        // Uses the first match, and puts its stored id and version, not the requested spelling,
        // into the URLs; the content URL is built on the base URL.
        return json(NuGetV3LocalAndVirtualCommon.toJson(NuGetV3LocalAndVirtualCommon.buildRegistrationSpecificVersion(
                versions.get(0).getId(), versions.get(0).getVersion(), true, repo.getWorkContext().getBaseUrl(),
                registrationUrl(repo, registrationPath))));
    }

    @Override
    public Response download(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
            String version, boolean isSemVer2Endpoint, HttpServletRequest request, HttpHeaders headers) {
        // The work context resolves the id and version to a stored path; a blank answer means
        // there is no such package.
        String path = repo.getWorkContext().getPackagePath(packageId, version);
        if (StringUtils.isBlank(path)) {
            return notFound(packageId + " " + version, repo);
        }
        return repo.download(new DownloadContext(path, headers));
    }

    @Override
    public Response search(Repo<NuGetV3WorkContext> repo, String q, int skip, int take, boolean preRelease,
            String semVerLevel) {
        Map<String, String> filters = NuGetV3LocalAndVirtualCommon.parseQ(q);
        // Any non-blank semVerLevel includes SemVer 2 packages and points the results at
        // registration-semver2.
        List<Properties> properties = repo.getWorkContext().getProperties(filters, StringUtils.isNotBlank(semVerLevel));
        String registrationUrl = registrationUrl(repo, StringUtils.isNotBlank(semVerLevel) ?
                "registration-semver2" : "registration");
        List<SearchResultData> data = NuGetV3LocalAndVirtualCommon.buildSearchResultData(preRelease, registrationUrl,
                properties);
        // Orders packages by id ignoring case before paging, so skip and take walk a stable order.
        data.sort((l, r) -> l.getPackageId().compareToIgnoreCase(r.getPackageId()));
        // A negative skip counts as 0, and a take of 0 or less means all the rest. With 45
        // packages, skip 20 and take 20 return packages 21 to 40, while totalHits stays 45.
        List<SearchResultData> page = data.stream().skip(Math.max(skip, 0)).limit(take > 0 ? take : data.size())
                .collect(Collectors.toList());
        return json(NuGetV3LocalAndVirtualCommon.toJson(NuGetV3LocalAndVirtualCommon.buildSearchResult(page,
                data.size())));
    }

    private List<RegistrationResultPageItem> items(Repo<NuGetV3WorkContext> repo, String packageId,
            String registrationPath, boolean isSemVer2Endpoint) {
        String registrationUrl = registrationUrl(repo, registrationPath);
        return properties(repo, packageId, isSemVer2Endpoint).stream()
                .map(p -> NuGetV3LocalAndVirtualCommon.propertiesToRegistrationResultPageItem(p, registrationUrl,
                        repo.getWorkContext().getBaseUrl()))
                .collect(Collectors.toList());
    }

    private List<Properties> properties(Repo<NuGetV3WorkContext> repo, String packageId, boolean isSemVer2Endpoint) {
        List<Properties> properties = repo.getWorkContext().getProperties(
                Collections.singletonMap("nuget.id", packageId), isSemVer2Endpoint);
        // A null result becomes an empty list, so callers can stream it and test isEmpty without
        // null checks.
        return properties == null ? Collections.emptyList() : properties;
    }

    /**
     * Joins the v3 URL, "/" and the segment, with no trailing slash, while the service index lists
     * these bases with one.
     */
    private static String registrationUrl(Repo<NuGetV3WorkContext> repo, String registrationPath) {
        return repo.getWorkContext().getV3Url() + "/" + registrationPath;
    }

    private static Response json(String json) {
        return Response.ok(json, MediaType.APPLICATION_JSON_TYPE).build();
    }

    /**
     * Builds a plain-text 404 naming the package, plus the version where one is given, and the
     * repository id.
     */
    private static Response notFound(String what, Repo<NuGetV3WorkContext> repo) {
        return Response.status(Response.Status.NOT_FOUND).entity("Package " + what + " was not found in '" +
                repo.getId() + "'.").build();
    }
}
