/*
 * Answers NuGet V3 API calls for remote repositories. Each method downloads the upstream JSON
 * (service index, registration index, registration page, version leaf or search result) through
 * NuGetV3VirtualAndRemoteCommon and turns a null parse into an error response. It then rebuilds
 * the URLs inside the result from the V2 and V3 base URLs in the repo's work context and writes it
 * with JsonUtils. The v3Allowed flag, read at construction, picks which base the registration
 * links use. Package downloads go to NuGetPackageDownloader with the upstream content URL as an
 * alternative, and search falls back to the local handler when the repo is offline or no result is
 * downloaded.
 */
package org.talleto.addon.nugetv3.repo;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.common.NuGetPackageDownloader;
import org.talleto.api.request.DownloadService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;
import org.jalrenor.repomd.nugetv3.model.Feed;
import org.jalrenor.repomd.nugetv3.model.RegistrationResult;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPage;
import org.jalrenor.repomd.nugetv3.model.RegistrationSpecificVersion;
import org.jalrenor.repomd.nugetv3.model.Resource;
import org.jalrenor.repomd.nugetv3.model.SearchResult;
import org.jalrenor.repomd.nugetv3.rest.handler.NuGetV3LocalRepoHandler;
import org.jalrenor.repomd.nugetv3.rest.handler.NuGetV3RepoHandler;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NuGetV3RemoteRepoHandler implements NuGetV3RepoHandler {

    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    private final NuGetV3VirtualAndRemoteCommon commonUtils;
    private final InternalRepositoryService repoService;
    private final InternalNuGetService nuGetService;
    private final DownloadService downloadService;
    /**
     * Chooses between the V3 registration base and the V2 base URL when links are rewritten; it is
     * read once in the constructor, so a later change to nuGetV3DownloadAllowed only reaches
     * instances built afterwards.
     */
    private final boolean v3Allowed;

    @Autowired
    public NuGetV3RemoteRepoHandler(InternalRepositoryService repoService, InternalNuGetService nuGetService,
                                    NuGetV3VirtualAndRemoteCommon commonUtils, DownloadService downloadService) {
        this.commonUtils = commonUtils;
        this.repoService = repoService;
        this.nuGetService = nuGetService;
        this.downloadService = downloadService;
        this.v3Allowed = ConstantValues.nuGetV3DownloadAllowed.getBoolean();
    }

    @Override
    public Response feed(Repo<NuGetV3WorkContext> repo) {
        Feed feed = commonUtils.downloadRemoteFeed(repo.getId());
        // A null download result becomes an error response rather than an empty index.
        if (Objects.isNull(feed)) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse("Parsed feed is null, in repo: " + repo.getId(), null);
        }
        String v2BaseUrl = repo.getWorkContext().getBaseUrl();
        String v3BaseUrl = repo.getWorkContext().getV3Url();

        // Resources pass through distinctByKey on their type and are rebuilt with ids from this
        // repository's base URLs; types with no converter come back null and are dropped, so the
        // index lists only types that have a converter.
        List<Resource> rewrittenResources = feed.getResources().stream()
                .filter(NuGetV3VirtualAndRemoteCommon.distinctByKey(Resource::getType))
                .map(x -> NuGetV3RemoteRepoUtils.originalToArtifactoryResourceConverter(x, v2BaseUrl, v3BaseUrl))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        feed.setResources(rewrittenResources);
        return Response.ok(jsonUtils.valueToString(feed)).build();
    }

    @Override
    public Response registration(Repo<NuGetV3WorkContext> repo, String packageId,
                                 String registrationPath, boolean isSemVer2Endpoint) {
        String v2BaseUrl = repo.getWorkContext().getBaseUrl();
        String v3BaseUrl = repo.getWorkContext().getV3Url();
        String repoKey = repo.getId();

        RegistrationResult registration = commonUtils.downloadRemoteRegistration(repoKey, packageId, registrationPath,
                v2BaseUrl, v3BaseUrl);
        if (registration == null) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse("Failed to parse registration json for package: "
                    + packageId + ", in repo: " + repoKey, null);
        }

        // The V3 registration base joins the V3 URL and the registration path with a slash, e.g. a
        // V3 URL of base and a path of registration-semver2 give base/registration-semver2.
        String v3BaseWithRegistration = v3BaseUrl + "/" + registrationPath;
        // The third argument reaches the page-item rewriter as its v2BaseUrl: it is the V3
        // registration base when v3Allowed is true and the V2 base URL otherwise, while the fourth
        // argument is the V3 registration base in both cases.
        RegistrationResult rewrittenRegistration = NuGetV3RemoteRepoUtils.rewriteRegistrationUrls(registration,
                packageId, (v3Allowed) ? v3BaseWithRegistration : v2BaseUrl, v3BaseWithRegistration);

        return Response.ok(jsonUtils.valueToString(rewrittenRegistration)).build();
    }

    @Override
    public Response registrationPage(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
                                    String lower, String upper, boolean isSemVer2Endpoint) {
        String v2BaseUrl = repo.getWorkContext().getBaseUrl();
        String v3BaseUrl = repo.getWorkContext().getV3Url();
        String repoKey = repo.getId();

        // Downloads only the page bounded by lower and upper, then rebuilds its ids and items the
        // same way as the registration index.
        RegistrationResultPage registrationPage = commonUtils.downloadRemoteRegistrationPage(repoKey, packageId, lower,
                upper, registrationPath, v2BaseUrl, v3BaseUrl);
        if (registrationPage == null) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse("Failed to parse registration page for package: " +
                    packageId, null);
        }

        String v3BaseWithRegistration = v3BaseUrl + "/" + registrationPath;
        RegistrationResultPage rewrittenRegistrationPage = NuGetV3RemoteRepoUtils.rewriteRegistrationPageUrls(
                registrationPage, packageId, (v3Allowed) ? v3BaseWithRegistration : v2BaseUrl,
                v3BaseWithRegistration);

        return Response.ok(jsonUtils.valueToString(rewrittenRegistrationPage)).build();
    }

    @Override
    public Response registrationSpecificPackageVersion(Repo<NuGetV3WorkContext> repo, String packageId,
                                                      String registrationPath, String version,
                                                      boolean isSemVer2Endpoint) {
        String v2BaseUrl = repo.getWorkContext().getBaseUrl();
        String v3BaseUrl = repo.getWorkContext().getV3Url();
        String repoKey = repo.getId();

        RegistrationSpecificVersion registrationSpecificVersion = commonUtils.downloadRemoteRegistrationSpecificVersion(
                repoKey, packageId, version, registrationPath, v2BaseUrl, v3BaseUrl);
        if (registrationSpecificVersion == null) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse(
                    "Failed to parse specific version registration json for package: " + packageId + ", in repo: " +
                            repo.getId(), null);
        }

        String v3RegistrationUrl = v3BaseUrl + "/" + registrationPath;
        // The leaf is rebuilt from scratch: its listed flag is the only value taken from the
        // upstream response, and its URLs are built from the V3 registration base or, without
        // v3Allowed, the V2 base URL.
        RegistrationSpecificVersion rewrittenRegistrationSpecificVersion = NuGetV3LocalAndVirtualCommon
                .buildRegistrationSpecificVersion(packageId, version, registrationSpecificVersion.isListed(),
                        (v3Allowed) ? v3RegistrationUrl : v2BaseUrl, v3RegistrationUrl);
        return Response.ok(jsonUtils.valueToString(rewrittenRegistrationSpecificVersion)).build();
    }

    @Override
    public Response download(Repo<NuGetV3WorkContext> repo, String packageId,
                             String registrationPath, String version, boolean isSemVer2Endpoint,
                             HttpServletRequest request, HttpHeaders headers) {
        String v2BaseUrl = repo.getWorkContext().getBaseUrl();
        String v3BaseUrl = repo.getWorkContext().getV3Url();
        String repoKey = repo.getId();

        // The version leaf is fetched first; a null result stops the download with an error, and
        // otherwise its package content URL is used below.
        RegistrationSpecificVersion registrationSpecificVersion = commonUtils.downloadRemoteRegistrationSpecificVersion(
                repoKey, packageId, version, registrationPath, v2BaseUrl, v3BaseUrl);

        if (registrationSpecificVersion == null) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse(
                    "Failed to parse specific version registration json for package: " + packageId + ", in repo: " +
                            repoKey, null);
        }

        // The NuGet service supplies the stored package path; when it is blank the path falls back
        // to id.version.nupkg at the repository root, e.g. Foo and 1.2.0 give Foo.1.2.0.nupkg.
        String packagePath = nuGetService.getPackagePath(repoKey, packageId, version, true);
        if (StringUtils.isBlank(packagePath)) {
            packagePath = packageId + "." + version + ".nupkg";
        }
        RepoPath nuPkgRepoPath = RepoPathFactory.create(repoKey, packagePath);

        // The upstream content URL is handed to the downloader as the alternative source for the
        // package at nuPkgRepoPath.
        String alternativeDownloadUrl = registrationSpecificVersion.getPackageContent().toString();
        return new NuGetPackageDownloader(request, downloadService).download(nuPkgRepoPath, alternativeDownloadUrl);
    }

    @Override
    public Response search(Repo<NuGetV3WorkContext> repo, String q, int skip, int take,
                           boolean preRelease, String semVerLevel) {
        String repoKey = repo.getId();
        // An offline remote repository is searched through a new NuGetV3LocalRepoHandler with the
        // same arguments, without contacting upstream.
        if (repoService.remoteRepositoryByKey(repoKey).isOffline()) {
            return new NuGetV3LocalRepoHandler().search(repo, q, skip, take, preRelease, semVerLevel);
        }

        SearchResult searchResult = commonUtils.downloadSearchResult(repoKey, q, skip, take, preRelease, semVerLevel);
        // A missing search result also falls back to the local handler instead of returning an
        // error, unlike the other endpoints.
        if (searchResult == null) {
            return new NuGetV3LocalRepoHandler().search(repo, q, skip, take, preRelease, semVerLevel);
        }

        // Result links point at the registration path, switched to registration-semver2 for any
        // non-blank semVerLevel; e.g. base/registration becomes base/registration-semver2.
        String v3RegistrationUrl = repo.getWorkContext().getV3Url() + "/registration";
        if (StringUtils.isNotBlank(semVerLevel)) {
            v3RegistrationUrl += "-semver2";
        }
        SearchResult rewrittenSearchResult = NuGetV3VirtualAndRemoteCommon.rewriteSearchResultUrls(searchResult,
                v3RegistrationUrl);
        return Response.ok(jsonUtils.valueToString(rewrittenSearchResult)).build();
    }

}
