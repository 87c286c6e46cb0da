/*
 * Fetches NuGet v3 metadata from a remote repository (the service index feed, registration
 * indexes, registration pages, per-version registration blobs and search results) and rewrites the
 * URLs inside those results so they point at this server's v2 and v3 base URLs. Registration
 * downloads first turn the local registration base URL back into the remote one: they download the
 * feed, find the @type whose local URL matches through the converter table, then read that type's
 * id from the remote feed. They then compose the remote URL and a local .nuGetV3 path, fetch the
 * body through download(), and parse it with the shared jsonUtils. Most failures are logged and
 * returned as null. Static helpers rebuild model objects with rewritten URLs, and further helpers
 * build 404 responses and de-duplicate streams.
 */
package org.talleto.addon.nugetv3.repo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.nuget.repo.NuGetRemoteRepoHandler;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.InternalCapturingResponse;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.JsonParsingException;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.nugetv3.model.Dependency;
import org.jalrenor.repomd.nugetv3.model.DependencyGroupsItem;
import org.jalrenor.repomd.nugetv3.model.Feed;
import org.jalrenor.repomd.nugetv3.model.RegistrationResult;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultCatalogEntry;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPage;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPageItem;
import org.jalrenor.repomd.nugetv3.model.RegistrationSpecificVersion;
import org.jalrenor.repomd.nugetv3.model.SearchResult;
import org.jalrenor.repomd.nugetv3.model.SearchResultData;
import org.jalrenor.repomd.nugetv3.model.SearchResultDataVersion;
import org.jalrenor.repomd.nugetv3.util.NuGetV3UrlBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Spring prototype scope gives every injection point its own instance; the only fields are the
 * injected services and the JSON helper built in the constructor.
 */
@Component
@Scope("prototype")
public class NuGetV3VirtualAndRemoteCommon {

    private final static Logger log = LoggerFactory.getLogger(NuGetV3VirtualAndRemoteCommon.class);

    /**
     * Every parse in this class goes through this helper, so the mapper settings from
     * createObjectMapper apply to feeds, registrations and search results alike.
     */
    private final JsonUtils jsonUtils;

    private InternalRepositoryService repoService;
    private DownloadService downloadService;

    @Autowired
    public NuGetV3VirtualAndRemoteCommon(InternalRepositoryService repoService,
            DownloadService downloadService) {
        this.repoService = repoService;
        this.downloadService = downloadService;
        this.jsonUtils = JsonUtils.createInstance(createObjectMapper());
    }

    /**
     * Null fields are left out when serializing. Unknown properties are ignored, so extra fields
     * from a remote server do not fail parsing. A single value where a list is expected becomes a
     * one-element list, so "tags": "a" reads as ["a"]. ParameterNamesModule lets Jackson bind
     * constructor parameters by name.
     */
    static ObjectMapper createObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
        mapper.registerModule(new ParameterNamesModule());
        return mapper;
    }

    /*
     * Downloads the remote feed from the remote repository and cache them under the '.nuGetV3' folder.
     */
    Feed downloadRemoteFeed(String repoKey) {
        // get the remote feed url according to the repo key
        String url = getRemoteFeedUrl(repoKey);
        // A null or empty URL from the repo config stops the call before any download request is
        // made.
        if (Objects.isNull(url) || url.isEmpty()) {
            log.error("v3 Feed URL can't be empty. repoKey: {}", repoKey);
            return null;
        }

        // download remote feed from the specific url
        RepoPath repoPath = new RepoPathImpl(repoKey, ".nuGetV3/feed.json");
        String bodyAsString = download(url, repoPath);
        if (bodyAsString == null) {
            return null;
        }

        try {
            // requireNonNull turns a null parse result into an exception, so the catch below
            // treats it the same as malformed JSON.
            return Objects.requireNonNull(jsonUtils.readValue(bodyAsString, Feed.class));
        } catch (Exception e) {
            // The raw body is logged only at trace level, while the failure itself is logged at
            // error level.
            log.trace("Bad json: {}", bodyAsString);
            log.error("Failed to parse feed for repo: {}, at url: {}", repoKey, url, e);
            return null;
        }
    }

    RegistrationResult downloadRemoteRegistration(String repoKey, String packageId, String registrationPath,
            String v2BaseUrl, String v3BaseUrl) {
        // For example, registrationPath "registration" yields "<v3BaseUrl>/registration".
        // convertToOriginalUrl matches this against the converter table, where
        // registrationsBaseUrlId produces the same path with a trailing slash.
        String artV3RegistrationBaseUrl = v3BaseUrl + "/" + registrationPath;
        String originalRegistrationBaseUrl;

        // convert url from Artifactory format to the remote original format
        try {
            originalRegistrationBaseUrl = convertToOriginalUrl(artV3RegistrationBaseUrl, v2BaseUrl, v3BaseUrl,
                    repoKey);
        } catch (NullPointerException e) {
            log.error("Failed to convert artifactory url ({}) to original remote url for repo: {}, package: {}",
                    artV3RegistrationBaseUrl, repoKey, packageId, e);
            return null;
        }

        // compose the remote Nuget URL according to the <base url> and the package name
        String originalRegistrationUrl = NuGetV3UrlBuilder.registration(originalRegistrationBaseUrl,
                packageId).toString();
        // Local path of the cached index, e.g. packageId "Foo" under "registration" gives
        // ".nuGetV3/registration/Foo/index.json".
        String registrationPagePath = Joiner.on("/").join(".nuGetV3", registrationPath,
                packageId, "index.json");
        RepoPath repoPath = new RepoPathImpl(repoKey, registrationPagePath);
        String resultAsString = download(originalRegistrationUrl, repoPath);
        if (resultAsString == null) {
            return null;
        }

        try {
            return Objects.requireNonNull(jsonUtils.readValue(resultAsString, RegistrationResult.class));
        } catch (Exception e) {
            log.trace("Bad json: {}", resultAsString);
            log.error("Failed to parse registration for repo: {}, packageId: {}", repoKey, packageId, e);
            return null;
        }
    }

    /*
     * Downloads a registration page, defined by the lower and upper version bounds.
     */
    RegistrationResultPage downloadRemoteRegistrationPage(String repoKey, String packageId,
        String lower, String upper, String registrationPath, String v2BaseUrl, String v3BaseUrl) {
        String artV3RegistrationBaseUrl = v3BaseUrl + "/" + registrationPath;
        String originalRegistrationBaseUrl;

        // convert url from Artifactory format to the remote original format
        try {
            originalRegistrationBaseUrl = convertToOriginalUrl(artV3RegistrationBaseUrl, v2BaseUrl, v3BaseUrl,
                    repoKey);
        } catch (NullPointerException e) {
            log.error("Failed to convert artifactory url ({}) to original remote url for repo: {}, package: {}",
                    artV3RegistrationBaseUrl, repoKey, packageId, e);
            return null;
        }

        // compose the remote Nuget URL according to the <base url>, the package name and the version lower and upper bound
        String originalRegistrationPageUrl = NuGetV3UrlBuilder.registrationPage(originalRegistrationBaseUrl,
                packageId, lower, upper).toString();
        // Each page gets its own path, e.g. lower "1.0.0" and upper "2.0.0" give
        // ".nuGetV3/registration/Foo/page/1.0.0/2.0.0.json".
        String registrationPagePath = Joiner.on("/").join(".nuGetV3", registrationPath, packageId,
                "page", lower, upper + ".json");
        RepoPath repoPath = new RepoPathImpl(repoKey, registrationPagePath);
        String resultAsString = download(originalRegistrationPageUrl, repoPath);
        if (resultAsString == null) {
            return null;
        }

        try {
            return Objects.requireNonNull(jsonUtils.readValue(resultAsString,
                    RegistrationResultPage.class));
        } catch (Exception e) {
            log.trace("Bad json: {}", resultAsString);
            log.error("Failed to parse registration page for repo: {}, packageId: {}", repoKey, packageId, e);
            return null;
        }
    }

    /*
     * A Package Version's Registration Blob is its metadata.
     */
    RegistrationSpecificVersion downloadRemoteRegistrationSpecificVersion(String repoKey,
            String packageId, String version, String registrationPath, String v2BaseUrl, String v3BaseUrl) {
        String artV3RegistrationBaseUrl = v3BaseUrl + "/" + registrationPath;

        String originalRegistrationBaseUrl;
        // Convert url from Artifactory format to the remote original format
        try {
            originalRegistrationBaseUrl = convertToOriginalUrl(artV3RegistrationBaseUrl, v2BaseUrl,
                    v3BaseUrl, repoKey);
        } catch (NullPointerException e) {
            log.error("Failed to convert artifactory url ({}) to original remote url for repo: {}, package: {}",
                    artV3RegistrationBaseUrl, repoKey, packageId, e);
            return null;
        }

        // compose the remote Nuget URL according to the <base url>, the package name and the version
        String registrationSpecificVersionUrl = NuGetV3UrlBuilder.registrationSpecificVersion(
                originalRegistrationBaseUrl, packageId, version).toString();
        // One path per version, e.g. version "1.2.3" gives ".nuGetV3/registration/Foo/1.2.3.json".
        String registrationSpecificVersionPath = Joiner.on("/").join(".nuGetV3", registrationPath,
                packageId, version + ".json");
        RepoPath repoPath = new RepoPathImpl(repoKey, registrationSpecificVersionPath);
        String resultAsString = download(registrationSpecificVersionUrl, repoPath);
        if (resultAsString == null) {
            return null;
        }

        try {
            return Objects.requireNonNull(jsonUtils.readValue(resultAsString,
                    RegistrationSpecificVersion.class));
        } catch (Exception e) {
            log.trace("Bad json: {}", resultAsString);
            log.error("Failed to parse specific version registration json for package: {}, in repo: {}",
                    packageId, repoKey, e);
            return null;
        }
    }

    /*
     * Runs a search query against the search service of the remote repository.
     */
    SearchResult downloadSearchResult(String repoKey, String q, int skip, int take, boolean preRelease,
            String semVerLevel) {
        try {
            // search url of the remote repository
            Feed feed = Objects.requireNonNull(downloadRemoteFeed(repoKey));
            // Only the exact @type "SearchQueryService" is looked up; versioned variants such as
            // "SearchQueryService/3.0.0-rc" do not match it.
            String originalSearchUrl = extractRemoteUrlFromFeedByType(feed, "SearchQueryService");
            URI fullSearchUrl = NuGetV3UrlBuilder.search(originalSearchUrl, q, skip, take, preRelease,
                    semVerLevel);
            RemoteRepo remoteRepo = Objects.requireNonNull(repoService.remoteRepositoryByKey(repoKey));
            // The cast assumes the remote repo is an HttpRepo; a ClassCastException is also
            // absorbed by the outer catch.
            HttpRepo httpRepo = (HttpRepo) remoteRepo;

            // invoke http method
            try (CloseableHttpResponse response = httpRepo.executeMethod(new HttpGet(fullSearchUrl))) {
                // get response
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    log.error("Failed to fetch search result in repo: {}, at url: {}. HTTP STATUS CODE: {}",
                            repoKey, fullSearchUrl, response.getStatusLine().getStatusCode());
                    return null;
                }

                // No charset is passed, so IOUtils decodes with the platform default charset.
                String searchResultJson = IOUtils.toString(response.getEntity().getContent());
                if (StringUtils.isBlank(searchResultJson)) {
                    log.error("Couldn't read search result response body in repo: {}, at url: {}. HTTP STATUS CODE: {}",
                            repoKey, fullSearchUrl, response.getStatusLine().getStatusCode());
                    return null;
                }

                // Parse errors, I/O errors and the null checks above all end in the outer catch,
                // which logs and returns null.
                return Objects.requireNonNull(jsonUtils.readValue(searchResultJson, SearchResult.class));
            }
        } catch (Exception e) {
            log.error("Couldn't build search result in repo: {}, ", repoKey, e);
            return null;
        }
    }

    /*
     * Download resource from Artifactory into a string
     */
    String download(String downloadUrl, RepoPath repoPath) {
        // The capturing response keeps the status and body in memory so they can be checked after
        // process() returns.
        InternalCapturingResponse response = new InternalCapturingResponse();
        try {
            // Redirects are disabled for this internal request, and the request addresses repoPath
            // while downloadUrl tells the download service where to fetch remotely.
            InternalArtifactoryRequest request = InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
            request.setAlternativeRemoteDownloadUrl(downloadUrl);
            downloadService.process(request, response);
        } catch (IOException e) {
            log.error("Failed to download resource in repo: {}, at url: {}", repoPath.getRepoKey(), downloadUrl, e);
            return null;
        }

        // Any status other than 200 counts as failure, so callers see only null or a body.
        if (response.getStatus() != HttpStatus.SC_OK) {
            log.error("Failed to download resource in repo: {}, at url: {}. HTTP STATUS CODE: {}", repoPath.getRepoKey(),
                    downloadUrl, response.getStatus());
            return null;
        }

        String resultAsString = response.getResultAsString();
        // A blank body is also treated as failure, so every caller's null check covers empty
        // responses too.
        if (StringUtils.isBlank(resultAsString)) {
            log.error("Response body is empty, in repo: {}, at url {}", repoPath.getRepoKey(), downloadUrl);
            return null;
        }
        return resultAsString;
    }

    /*
     * Convert the registration url from the Artifactory feed to a remote original url
     */
    String convertToOriginalUrl(String artifactoryUrl, String v2BaseUrl, String v3BaseUrl, String repoKey) {
        // Each conversion downloads the feed again through downloadRemoteFeed. A null feed becomes
        // a NullPointerException, which the registration download methods catch.
        Feed feed = Objects.requireNonNull(downloadRemoteFeed(repoKey));
        // For example, "<v3BaseUrl>/registration" maps to "RegistrationsBaseUrl", and the remote
        // feed's resource of that @type supplies the original URL.
        String type = extractTypeByUrl(artifactoryUrl, v2BaseUrl, v3BaseUrl);
        return extractRemoteUrlFromFeedByType(feed, type);
    }

    /*
     * This function rewrites all the urls inside the item blob.
     */
    static RegistrationResultPageItem registrationResultPageItemReWriter(RegistrationResultPageItem original,
                                                                         String packageId,
                                                                         String v2BaseUrl, String v3RegistrationUrl) {

        // The catalog entry must be present, since the version used for every rewritten URL is
        // read from it.
        String version = original.getCatalogEntry().getVersion();

        // Rewrite urls
        URI rewrittenContUrl = NuGetV3UrlBuilder.packageContent(v2BaseUrl, packageId, version);
        URI rewrittenId = NuGetV3UrlBuilder.registrationSpecificVersion(v3RegistrationUrl, packageId, version);
        URI rewrittenRegistration = NuGetV3UrlBuilder.registration(v3RegistrationUrl, packageId);

        // The new item carries only these four fields, and its catalog entry is itself rebuilt
        // with the same content URL.
        return RegistrationResultPageItem.builder()
                .id(rewrittenId)
                .packageContent(rewrittenContUrl)
                .registration(rewrittenRegistration)
                .catalogEntry(getRewrittenRegistrationResultCatalogEntry(original.getCatalogEntry(),
                        rewrittenContUrl, v3RegistrationUrl))
                .build();
    }

    private static RegistrationResultCatalogEntry getRewrittenRegistrationResultCatalogEntry (
            RegistrationResultCatalogEntry original, URI rewrittenContentUrl, String v3RegistrationUrl) {
        // A missing dependency group list stays null instead of becoming an empty list.
        List<DependencyGroupsItem> rewrittenDependencyGroups = original.getDependencyGroups() == null ? null :
                getRewrittenDependencyGroups(original.getDependencyGroups(), v3RegistrationUrl);

        // packageContent and dependencyGroups are replaced; every other field listed here is
        // copied from the original unchanged.
        return RegistrationResultCatalogEntry.builder()
                .authors(original.getAuthors())
                .description(original.getDescription())
                .iconUrl(original.getIconUrl())
                .packageId(original.getPackageId())
                .language(original.getLanguage())
                .licenseUrl(original.getLicenseUrl())
                .listed(original.isListed())
                .packageContent(rewrittenContentUrl)
                .projectUrl(original.getProjectUrl())
                .requireLicenseAcceptance(original.isRequireLicenseAcceptance())
                .summary(original.getSummary())
                .tags(original.getTags())
                .title(original.getTitle())
                .version(original.getVersion())
                .dependencyGroups(rewrittenDependencyGroups)
                .build();
    }

    private static List<DependencyGroupsItem> getRewrittenDependencyGroups(List<DependencyGroupsItem> original, String v3RegistrationUrl) {
        // Each group is rebuilt with rewritten dependencies, and a group is dropped only when both
        // its target framework and its dependencies are null.
        return original.stream().map(entry -> DependencyGroupsItem.builder()
                .targetFramework(entry.getTargetFramework())
                .dependencies(getRewrittenDependencies(entry, v3RegistrationUrl))
                .build())
                .filter(group -> group.getDependencies() != null || group.getTargetFramework() != null)
                .collect(Collectors.toList());
    }

    private static List<Dependency> getRewrittenDependencies(DependencyGroupsItem entry, String v3RegistrationUrl) {
        // Each dependency's registration is rebuilt from v3RegistrationUrl and its packageId, and
        // a dependency is dropped only when packageId, range and registration are all null.
        return entry.getDependencies() == null ? null : entry.getDependencies().stream().map(dep ->
                Dependency.builder()
                    .packageId(dep.getPackageId())
                    .range(dep.getRange())
                    .registration(NuGetV3UrlBuilder.registration(v3RegistrationUrl,dep.getPackageId()))
                    .build())
                .filter(dep -> dep.getPackageId() != null || dep.getRange() != null || dep.getRegistration() != null)
                .collect(Collectors.toList());
    }

    /*
     * Returns the remote repository feed v3 url according to the repo key
     */
    String getRemoteFeedUrl(String repoKey) {
        // The v3 feed URL comes from the NuGet config that NuGetRemoteRepoHandler resolves for
        // this repo key.
        return NuGetRemoteRepoHandler.getNuGetConfig(repoKey, repoService).getV3FeedUrl();
    }

    // Rewrites specific paths in the SearchResult object
    static SearchResult rewriteSearchResultUrls(SearchResult original, String v3RegistrationUrl) {
        // A null data list stays null. Null items and items without a packageId are dropped, since
        // the registration URL cannot be built without the id.
        List<SearchResultData> rewrittenData = Objects.isNull(original.getData()) ? null :
                original.getData().stream()
                        .map(dataItem -> Objects.isNull(dataItem) || Objects.isNull(dataItem.getPackageId()) ? null :
                                rewriteSearchResultDataUrls(dataItem, v3RegistrationUrl))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
        // Only totalHits and the rewritten data are carried into the new result.
        return SearchResult.builder()
                .totalHits(original.getTotalHits())
                .data(rewrittenData)
                .build();
    }

    private static SearchResultData rewriteSearchResultDataUrls(SearchResultData original, String v3RegistrationUrl) {
        // Every version is rewritten with the parent item's packageId, because the version object
        // does not carry its own id.
        List<SearchResultDataVersion> rewrittenVersions = Objects.isNull(original.getVersions()) ? null
                : original.getVersions().stream()
                .map(version ->
                        rewriteSearchResultDataVersionUrls(version, v3RegistrationUrl, original.getPackageId()))
                .collect(Collectors.toList());
        // One URI serves as both the item's id and its registration link.
        URI registration = NuGetV3UrlBuilder.registration(v3RegistrationUrl, original.getPackageId());
        return SearchResultData.builder()
                .id(registration)
                .registration(registration)
                .packageId(original.getPackageId())
                .version(original.getVersion())
                .description(original.getDescription())
                .summary(original.getSummary())
                .title(original.getTitle())
                .iconUrl(original.getIconUrl())
                .licenseUrl(original.getLicenseUrl())
                .projectUrl(original.getProjectUrl())
                .tags(original.getTags())
                .authors(original.getAuthors())
                .totalDownloads(original.getTotalDownloads())
                .verified(original.isVerified())
                .versions(rewrittenVersions)
                .build();
    }

    private static SearchResultDataVersion rewriteSearchResultDataVersionUrls(SearchResultDataVersion original,
                                                                              String v3RegistrationUrl,
                                                                              String packageId) {
        // A version's id becomes the local registration blob URL for that package and version;
        // downloads and version are copied as they are.
        return SearchResultDataVersion.builder()
                .id(NuGetV3UrlBuilder.registrationSpecificVersion(v3RegistrationUrl, packageId,
                        original.getVersion()))
                .downloads(original.getDownloads())
                .version(original.getVersion())
                .build();
    }

    static ImmutableMap<String, UrlConverter> originalToArtifactoryResourceConverters =
            new ImmutableMap.Builder<String, UrlConverter>()
                    .put("RegistrationsBaseUrl", NuGetV3VirtualAndRemoteCommon::registrationsBaseUrlId)
                    .put("SearchQueryService", NuGetV3VirtualAndRemoteCommon::searchQueryServiceId)
                    .put("LegacyGallery", (v2BaseUrl, v3BaseUrl) -> PathUtils.trimTrailingSlashes(v2BaseUrl))
                    .put("LegacyGallery/2.0.0", (v2BaseUrl, v3BaseUrl) -> PathUtils.trimTrailingSlashes(v2BaseUrl))
                    .put("PackagePublish/2.0.0", (v2BaseUrl, v3BaseUrl) -> PathUtils.trimTrailingSlashes(v2BaseUrl))
                    .put("SearchQueryService/3.0.0-rc", NuGetV3VirtualAndRemoteCommon::searchQueryServiceId)
                    .put("RegistrationsBaseUrl/3.0.0-rc", NuGetV3VirtualAndRemoteCommon::registrationsBaseUrlId)
                    .put("PackageDisplayMetadataUriTemplate/3.0.0-rc",
                            NuGetV3VirtualAndRemoteCommon::packageDisplayMetadataUriTemplate_3_0_0_r_cId)
                    .put("PackageVersionDisplayMetadataUriTemplate/3.0.0-rc",
                            NuGetV3VirtualAndRemoteCommon::packageVersionDisplayMetadataUriTemplate_3_0_0_r_cId)
                    .put("SearchQueryService/3.0.0-beta", NuGetV3VirtualAndRemoteCommon::searchQueryServiceId)
                    .put("RegistrationsBaseUrl/3.0.0-beta", NuGetV3VirtualAndRemoteCommon::registrationsBaseUrlId)
                    .put("RegistrationsBaseUrl/3.4.0", NuGetV3VirtualAndRemoteCommon::registrationsBaseUrlId)
                    .put("RegistrationsBaseUrl/3.6.0", NuGetV3VirtualAndRemoteCommon::registrationsBaseUrWithSemVer2lId)
                    .put("RegistrationsBaseUrl/Versioned",
                            NuGetV3VirtualAndRemoteCommon::registrationsBaseUrWithSemVer2lId)
                    .build();

    /**
     * Every converter receives both base URLs; each one shown uses only one of them.
     */
    @FunctionalInterface
    interface UrlConverter {
        String convert(String v2BaseUrl, String v3BaseUrl);
    }

    private static String registrationsBaseUrlId(String v2BaseUrl, String v3BaseUrl) {
        return PathUtils.trimTrailingSlashes(v3BaseUrl) + "/registration/";
    }

    /**
     * Both the 3.6.0 and the Versioned registration types resolve to the semver2 registration path
     * instead of the plain one.
     */
    private static String registrationsBaseUrWithSemVer2lId(String v2BaseUrl, String v3BaseUrl) {
        return PathUtils.trimTrailingSlashes(v3BaseUrl) + "/registration-semver2/";
    }

    private static String searchQueryServiceId(String v2BaseUrl, String v3BaseUrl) {
        return PathUtils.trimTrailingSlashes(v3BaseUrl) + "/query";
    }

    /**
     * The braces stay in the string as literal template placeholders; nothing here substitutes
     * them.
     */
    private static String packageDisplayMetadataUriTemplate_3_0_0_r_cId(String v2BaseUrl, String v3BaseUrl) {
        return PathUtils.trimTrailingSlashes(v3BaseUrl) + "/registration/{id-lower}/index.json";
    }

    private static String packageVersionDisplayMetadataUriTemplate_3_0_0_r_cId(String v2BaseUrl, String v3BaseUrl) {
        return PathUtils.trimTrailingSlashes(v3BaseUrl) + "/registration/{id-lower}/{version-lower}.json";
    }

    /*
     * Returns the @type whose Artifactory url matches the given url
     */
    static String extractTypeByUrl(String artifactoryUrl, String v2BaseUrl, String v3BaseUrl) {
        // Both sides of the comparison below go through trimTrailingSlashes, so they are compared
        // in the same normalized form.
        String trimmedArtUrl = PathUtils.trimTrailingSlashes(artifactoryUrl);
        Objects.requireNonNull(trimmedArtUrl);
        // Every converter runs on every call and the first match in insertion order wins; if
        // nothing matches, IllegalStateException is thrown, which convertToOriginalUrl's callers
        // do not catch.
        return originalToArtifactoryResourceConverters.entrySet().stream()
                .filter(e ->
                        trimmedArtUrl.equals(
                                PathUtils.trimTrailingSlashes(e.getValue().convert(v2BaseUrl, v3BaseUrl))))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Failed to extract type by url: " + trimmedArtUrl))
                .getKey();
    }

    /*
     * Returns the id of the feed resource with the given @type.
     */
    static String extractRemoteUrlFromFeedByType(Feed feed, final String type) {
        // The first resource whose @type equals the given string exactly supplies the URL; if none
        // matches, IllegalStateException is thrown.
        return feed.getResources().stream()
                .filter(r -> r.getType().equals(type))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Failed to extract url for type: " + type)).getId();
    }

    /*
     * Returns a not found response with the given error message and exception.
     */
    static javax.ws.rs.core.Response buildErrorResponse(String errorMessage, Exception e) {
        // The exception goes only to the log; the client gets a 404 whose body is the message plus
        // a pointer to the logs.
        log.error(errorMessage, e);
        return javax.ws.rs.core.Response.status(javax.ws.rs.core.Response.Status.NOT_FOUND)
                .entity(errorMessage + "\nfor more information check the logs.").build();
    }

    /*
     * Predicate that keeps only the first element for each key
     */
    static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        // The set lives inside the returned predicate, so each predicate instance should filter
        // one stream. The concurrent set keeps add safe in parallel streams. For keys a, b, a the
        // predicate returns true, true, false.
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
