/*
 * Serves NuGet v3 service-index, registration, search and download requests for a virtual
 * repository by fanning each request out to the real local and remote repositories it aggregates.
 * Member repositories are resolved into prioritised and non-prioritised groups. Registration and
 * search results from both groups are grouped by package id, and the non-prioritised group only
 * adds ids the prioritised group lacked. Local members are read from stored metadata through the
 * NuGet service, while remote members are downloaded through the shared helper and have their URLs
 * rewritten to point at the virtual repository. Downloads try members in priority order and return
 * the first OK or temporary-redirect response, collecting failures in a status holder whose last
 * error becomes the not-found message.
 */
package org.talleto.addon.nugetv3.repo;

import java.beans.ConstructorProperties;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.RepoPriority;
import org.talleto.addon.nugetv3.repomd.NuGetV3PackageWorkContext;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.request.DownloadService;
import org.talleto.common.ConstantValues;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.exception.AuthorizationRestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.util.HttpUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Repo;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;
import org.jalrenor.repomd.nugetv3.model.RegistrationResult;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultItem;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPage;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPageItem;
import org.jalrenor.repomd.nugetv3.model.RegistrationSpecificVersion;
import org.jalrenor.repomd.nugetv3.model.SearchResult;
import org.jalrenor.repomd.nugetv3.model.SearchResultData;
import org.jalrenor.repomd.nugetv3.model.SearchResultDataVersion;
import org.jalrenor.repomd.nugetv3.rest.handler.NuGetV3LocalRepoHandler;
import org.jalrenor.repomd.nugetv3.rest.handler.NuGetV3RepoHandler;
import org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static java.util.stream.Stream.concat;
import static org.talleto.addon.nuget.PriorityUtils.resolveRepos;
import static org.talleto.addon.nuget.RepoPriority.NON_PRIORITISED_REAL;
import static org.talleto.addon.nuget.RepoPriority.PRIORITISED_REAL;
import static org.talleto.addon.nuget.RepoPriority.getLocal;
import static org.talleto.addon.nuget.RepoPriority.getRemote;
import static org.talleto.addon.nugetv3.repo.NuGetV3VirtualAndRemoteCommon.distinctByKey;
import static org.jalrenor.repomd.nugetv3.util.NuGetV3LocalAndVirtualCommon.semVerCompareTo;

/**
 * Spring component with no per-request state: everything a request needs is passed along as
 * arguments or bundled in RequestURLs, so one instance serves concurrent requests.
 */
@Slf4j
@Component
public class NuGetV3VirtualRepoHandler implements NuGetV3RepoHandler {

    /**
     * Used as the take value of every remote search, which always starts at skip 0; paging of the
     * merged result is done afterwards in search, so at most 1000 items per remote member can ever
     * be paged through.
     */
    private static final int NUGET_ORG_MAX_TAKE = 1000;
    private final JsonUtils jsonUtils = JsonUtils.getInstance();
    private final InternalRepositoryService repoService;
    private final InternalNuGetService nuGetService;
    private final NuGetV3VirtualAndRemoteCommon commonUtils;
    private final DownloadService downloadService;

    @Autowired
    public NuGetV3VirtualRepoHandler(InternalRepositoryService repoService, InternalNuGetService nuGetService,
                                     NuGetV3VirtualAndRemoteCommon commonUtils, DownloadService downloadService) {
        this.repoService = repoService;
        this.nuGetService = nuGetService;
        this.commonUtils = commonUtils;
        this.downloadService = downloadService;
    }

    /**
     * Returns the root service document built by the shared helper from the repo's work context;
     * no member repository is consulted.
     */
    public Response feed(Repo<NuGetV3WorkContext> repo) {
        return Response.ok(NuGetV3LocalAndVirtualCommon.getRootFeedDocumentEntity(repo)).build();
    }

    /**
     * Builds the registration index for a package from the page items of every member, with no
     * version filter. An unknown virtual key or a package present in no member surfaces as an
     * exception from collection and is turned into an error response. The index URLs are rooted at
     * the v3 base URL joined with registrationPath; for example, "<v3>" and "registration" give
     * "<v3>/registration".
     */
    public Response registration(Repo<NuGetV3WorkContext> repo, String packageId,
                                 String registrationPath, boolean isSemVer2Endpoint) {
        String virtualV2BaseUrl = repo.getWorkContext().getBaseUrl();
        String virtualV3BaseUrl = repo.getWorkContext().getV3Url();
        String virtualRepoKey = repo.getId();
        List<RegistrationResultPageItem> allRegistrationResultPageItems;
        try {
            allRegistrationResultPageItems = collectAllRegistrationResultPageItems(virtualRepoKey,
                    packageId, registrationPath, virtualV2BaseUrl, virtualV3BaseUrl, isSemVer2Endpoint, null);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse(e.getMessage(), e);
        }
        if (allRegistrationResultPageItems.isEmpty()) {
            NuGetV3VirtualAndRemoteCommon.buildErrorResponse("package not found in none of the repositories", null);
        }
        String virtualV3RegistrationBaseUrl = virtualV3BaseUrl + "/" + registrationPath;
        RegistrationResult registrationResult = NuGetV3LocalAndVirtualCommon.registrationResultPageItemsToRegistrationResult(
                allRegistrationResultPageItems, virtualV3RegistrationBaseUrl);
        return Response.ok(jsonUtils.valueToString(registrationResult)).build();
    }

    /**
     * Builds one registration page: all page items are collected as in registration, and the
     * helper then builds the page for packageId from them using the lowerVersion and upperVersion
     * bounds under the registration URL.
     */
    public Response registrationPage(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
                                     String lowerVersion, String upperVersion, boolean isSemVer2Endpoint) {
        String virtualV2BaseUrl = repo.getWorkContext().getBaseUrl();
        String virtualV3BaseUrl = repo.getWorkContext().getV3Url();
        String virtualRepoKey = repo.getId();
        // when nuGetV3DownloadAllowed is false, page items point at the v2 base url
        // instead of the v3 registration url
        String virtualV3RegistrationUrl = virtualV3BaseUrl + "/" + registrationPath;
        List<RegistrationResultPageItem> allRegistrationResultPageItems;
        try {
            // The flag is read on every call. When it is true, both URL arguments become the
            // registration URL, so rewritten items point back into the v3 registration. When it is
            // false, the v2 and v3 base URLs are passed unchanged, as in registration.
            boolean v3Allowed = ConstantValues.nuGetV3DownloadAllowed.getBoolean();
            allRegistrationResultPageItems = collectAllRegistrationResultPageItems(virtualRepoKey, packageId, registrationPath,
                    v3Allowed ? virtualV3RegistrationUrl : virtualV2BaseUrl,
                    v3Allowed ? virtualV3RegistrationUrl : virtualV3BaseUrl, isSemVer2Endpoint, null);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse(e.getMessage(), e);
        }
        RegistrationResultPage registrationResultPage = NuGetV3LocalAndVirtualCommon.registrationResultPageItemsToRegistrationResultPage(allRegistrationResultPageItems,
                packageId, lowerVersion, upperVersion, virtualV3RegistrationUrl);
        return Response.ok(jsonUtils.valueToString(registrationResultPage)).build();
    }

    /**
     * Passing version to collection keeps only items whose trimmed catalog version equals it, so
     * the list holds just that version as found in one or more members.
     */
    public Response registrationSpecificPackageVersion(Repo<NuGetV3WorkContext> repo, String packageId,
                                                       String registrationPath, String version, boolean isSemVer2Endpoint) {
        String virtualV2BaseUrl = repo.getWorkContext().getBaseUrl();
        String virtualV3BaseUrl = repo.getWorkContext().getV3Url();
        String virtualRepoKey = repo.getId();
        List<RegistrationResultPageItem> allRegistrationResultPageItems;
        try {
            allRegistrationResultPageItems = collectAllRegistrationResultPageItems(virtualRepoKey, packageId,
                    registrationPath, virtualV2BaseUrl, virtualV3BaseUrl, isSemVer2Endpoint, version);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return NuGetV3VirtualAndRemoteCommon.buildErrorResponse(e.getMessage(), e);
        }
        if (allRegistrationResultPageItems.isEmpty()) {
            // no item for the requested version
            return null;
        }
        String virtualV3RegistrationBaseUrl = virtualV3BaseUrl + "/" + registrationPath;
        // Only the first item after sorting decides whether the version is reported as listed;
        // other copies of the same version from other members are ignored.
        boolean isListed = allRegistrationResultPageItems.get(0).getCatalogEntry().isListed();
        RegistrationSpecificVersion registrationSpecificVersion = NuGetV3LocalAndVirtualCommon.buildRegistrationSpecificVersion(
                packageId, version, isListed, virtualV2BaseUrl, virtualV3RegistrationBaseUrl);
        return Response.ok(jsonUtils.valueToString(registrationSpecificVersion)).build();
    }

    /**
     * Looks up the virtual repository and rejects paths outside its include/exclude patterns. It
     * then asks each resolved member in turn for the package. The stream is lazy and findFirst
     * stops at the first OK or temporary-redirect response, so members after a successful one are
     * never contacted. Each failure is recorded in statusHolder, and its last error becomes the
     * NotFoundException message when no member succeeds.
     */
    @Override
    public Response download(Repo<NuGetV3WorkContext> repo, String packageId,
                             String registrationPath, String version, boolean isSemVer2Endpoint,
                             HttpServletRequest request, HttpHeaders headers) {
        String repoKey = repo.getId();
        BasicStatusHolder statusHolder = new BasicStatusHolder();
        // The holder is used only to collect member errors for the final message, not for its own
        // logging.
        statusHolder.setActivateLogging(false);
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            String message = "Unable to find the virtual repository '" + repoKey + "'";
            log.warn(message);
            throw new NotFoundException(message);
        }
        validateRepoPathPatternIsValid(packageId, version, virtualRepo);
        Map<RepoPriority, LinkedList<RealRepo>> resolvedRepos = resolveRepos(virtualRepo, false);
        // A fresh handler is built for every member: a local handler for local members and a
        // remote handler sharing this component's services otherwise. Each handler is given a Repo
        // created for the member's own key, so it resolves the package in that member rather than
        // in the virtual repository.
        Response prioritisedResponse = resolvedRepos.get(PRIORITISED_REAL) == null ?
                null : resolvedRepos.get(PRIORITISED_REAL)
                .stream()
                .map(realRepo -> Pair.of(realRepo,
                        realRepo.isLocal() ?
                                new NuGetV3LocalRepoHandler() :
                                new NuGetV3RemoteRepoHandler(repoService, nuGetService, commonUtils, downloadService)))
                .map(l -> getResponse(createRepo(l.getLeft().getKey(), request), packageId,
                        registrationPath, version, isSemVer2Endpoint, l.getRight(), statusHolder, request, headers))
                .filter(HttpUtils::isResponseOkOrRedirectedMovedTemporarilyCode).findFirst()
                .orElse(null);
        if (prioritisedResponse != null) {
            return prioritisedResponse;
        }
        LinkedList<RealRepo> nonPrioritisedRepos = resolvedRepos.get(NON_PRIORITISED_REAL);
        // With no non-prioritised group there is nothing left to try after the prioritised members
        // failed.
        if (nonPrioritisedRepos == null) {
            throw new NotFoundException(statusHolder.getLastError().getMessage());
        }
        return nonPrioritisedRepos.stream()
                .map(realRepo -> Pair.of(realRepo,
                        realRepo.isLocal() ?
                                new NuGetV3LocalRepoHandler() :
                                new NuGetV3RemoteRepoHandler(repoService, nuGetService, commonUtils, downloadService)))
                .map(l -> getResponse(createRepo(l.getLeft().getKey(), request), packageId,
                        registrationPath, version, isSemVer2Endpoint, l.getRight(), statusHolder, request, headers))
                .filter(HttpUtils::isResponseOkOrRedirectedMovedTemporarilyCode).findFirst()
                .orElseThrow(() -> new NotFoundException(statusHolder.getLastError().getMessage()));
    }

    /**
     * Search results from all members are collected and merged first, then paged in memory. For
     * example, skip 10 and take 20 over 45 merged items return items 11 to 30, with a total of 45.
     * A non-blank semVerLevel selects the "-semver2" registration URL for the rewritten result
     * links.
     */
    public Response search(Repo<NuGetV3WorkContext> repo, String q, int skip, int take,
                           boolean preRelease, String semVerLevel) {
        String virtualV3BaseUrl = repo.getWorkContext().getV3Url();
        boolean isSemVer2Endpoint = StringUtils.isNotBlank(semVerLevel);
        String virtualV3RegistrationUrl = virtualV3BaseUrl + "/registration" + (isSemVer2Endpoint ? "-semver2" : "");

        List<SearchResultData> dataItems = collectAllSearchResultDataItems(repo.getId(), q, preRelease, semVerLevel, virtualV3RegistrationUrl);

        List<SearchResultData> pagedDataItems = dataItems.stream()
                .skip(skip).limit(take).collect(Collectors.toList());

        SearchResult searchResult = NuGetV3LocalAndVirtualCommon.buildSearchResult(pagedDataItems, dataItems.size());
        return Response.ok(jsonUtils.valueToString(searchResult)).build();
    }

    /**
     * Merges the prioritised group first and groups it by package id; non-prioritised results only
     * fill in ids missing from it. For example, if package A is in a prioritised local member and
     * a non-prioritised remote member, only the prioritised entry is kept. Local members are
     * queried with the filters parsed from q, and remote members with q itself. The order of the
     * returned list follows the grouping map's iteration, not any ordering in this code.
     */
    List<SearchResultData> collectAllSearchResultDataItems(String virtualRepoKey, String q, boolean preRelease, String semVerLevel, String virtualV3RegistrationBaseUrl) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo == null) {
            throw new IllegalArgumentException("No virtual repo with key: " + virtualRepoKey);
        }
        Map<RepoPriority, LinkedList<RealRepo>> resolvedRepos = resolveRepos(virtualRepo, true);
        Map<String, String> filters = NuGetV3LocalAndVirtualCommon.parseQ(q);
        Map<String, List<SearchResultData>> prioritisedResults = getMergedSearchResultDataItemsWithSortedVersions(
                resolvedRepos, true, q, filters, preRelease, semVerLevel, virtualV3RegistrationBaseUrl).stream()
                .collect(Collectors.groupingBy(SearchResultData::getPackageId, Collectors.toList()));
        getMergedSearchResultDataItemsWithSortedVersions(
                resolvedRepos, false, q, filters, preRelease, semVerLevel, virtualV3RegistrationBaseUrl).stream()
                .collect(Collectors.groupingBy(SearchResultData::getPackageId, Collectors.toList()))
                .forEach(prioritisedResults::putIfAbsent);

        return prioritisedResults.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * getRemote and getLocal map the priority flag to the matching RepoPriority keys; a group
     * absent from the map contributes an empty stream.
     */
    private List<SearchResultData> getMergedSearchResultDataItemsWithSortedVersions(Map<RepoPriority, LinkedList<RealRepo>> resolvedRepos, boolean prioritised, String q, Map<String, String> filters, boolean preRelease, String semVerLevel, String virtualV3RegistrationBaseUrl) {
        Stream<SearchResultData> remoteSearchResultDataItems = getRemoteSearchResultDataItems(resolvedRepos.get(getRemote(prioritised)), q, preRelease, semVerLevel, virtualV3RegistrationBaseUrl);
        Stream<SearchResultData> localSearchResultDataItems = getLocalSearchResultDataItems(resolvedRepos.get(getLocal(prioritised)), filters, preRelease, semVerLevel, virtualV3RegistrationBaseUrl);
        return mergeSearchResultDataItemsWithSortedVersions(localSearchResultDataItems, remoteSearchResultDataItems);
    }

    /**
     * Each remote member is searched from skip 0 with the fixed maximum take. Null results, null
     * data lists and null entries are dropped. URLs are rewritten to the virtual registration base
     * so clients return through the virtual repository. The stream is lazy, so the downloads
     * happen when the merge consumes it.
     */
    private Stream<SearchResultData> getRemoteSearchResultDataItems(List<RealRepo> remoteRepos, String q, boolean preRelease, String semVerLevel, String virtualV3RegistrationBaseUrl) {
        return Optional.ofNullable(remoteRepos).orElse(Collections.emptyList()).stream()
                .map(remoteRepo -> commonUtils.downloadSearchResult(remoteRepo.getKey(), q, 0, NUGET_ORG_MAX_TAKE, preRelease, semVerLevel))
                .filter(Objects::nonNull)
                .map(original -> NuGetV3VirtualAndRemoteCommon.rewriteSearchResultUrls(original, virtualV3RegistrationBaseUrl))
                .map(SearchResult::getData)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    }

    /**
     * Local results come from stored metadata matching the filters; SemVer2 metadata is requested
     * when semVerLevel is non-blank, and pre-release handling is left to buildSearchResultData.
     */
    private Stream<SearchResultData> getLocalSearchResultDataItems(List<RealRepo> localRepos, Map<String, String> filters, boolean preRelease, String semVerLevel, String virtualV3RegistrationBaseUrl) {
        return Optional.ofNullable(localRepos).orElse(Collections.emptyList()).stream()
                .map(localRepo -> nuGetService.getMetadata(localRepo.getKey(), filters, StringUtils.isNotBlank(semVerLevel)))
                .map(propertiesList -> NuGetV3LocalAndVirtualCommon.buildSearchResultData(preRelease, virtualV3RegistrationBaseUrl, propertiesList))
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull);
    }

    /**
     * The work context is built from the repo path of the given key together with the current
     * request, so a member handler sees its own key while keeping the client's request data.
     */
    Repo<NuGetV3WorkContext> createRepo(String repoKey, HttpServletRequest httpRequest) {
        return new NuGetRepo(new NuGetV3PackageWorkContext(RepoPathFactory.create(repoKey), httpRequest), repoKey);
    }

    /**
     * Local items come before remote items, so within each package id group local entries come
     * first. For each id, the entry with the highest version by semVerCompareTo is kept as the
     * representative, and its versions list is replaced with the union of all entries' versions.
     * For example, local A 1.0 with [1.0] and remote A 2.0 with [1.0, 2.0] yield the remote entry
     * with [1.0, 2.0]. The chosen item is modified in place.
     */
    static List<SearchResultData> mergeSearchResultDataItemsWithSortedVersions(Stream<SearchResultData> allLocalSearchResultDataItems, Stream<SearchResultData> allRemoteSearchResultDataItems) {
        Map<String, List<SearchResultData>> groupedById = Stream.concat(allLocalSearchResultDataItems, allRemoteSearchResultDataItems)
                .filter(Objects::nonNull).collect(Collectors.groupingBy(SearchResultData::getPackageId));
        return groupedById.values().stream().map(packagesSearchResultDataItems -> {
            SearchResultData last = packagesSearchResultDataItems.stream()
                    .max((left, right) -> semVerCompareTo(left.getVersion(), right.getVersion())).orElseGet(SearchResultData::new);
            last.setVersions(mergeAndSortSearchResultDataVersions(packagesSearchResultDataItems));
            return last;
        }).collect(Collectors.toList());
    }

    /**
     * distinctByKey keeps the first entry per version string, so when a version appears in several
     * items the one from the earliest item wins (local before remote in the merge). The survivors
     * are sorted with semVerCompareTo.
     */
    static List<SearchResultDataVersion> mergeAndSortSearchResultDataVersions(List<SearchResultData> items) {
        return items.stream().flatMap(data -> data.getVersions().stream()).filter(distinctByKey(SearchResultDataVersion::getVersion))
                .sorted((left, right) -> semVerCompareTo(left.getVersion(), right.getVersion())).collect(Collectors.toList());
    }

    /**
     * Gathers registration page items for packageId from every member, using the same priority
     * rule as search: non-prioritised items count only for package ids the prioritised group did
     * not return. A null version keeps all versions. Fails with IllegalArgumentException for an
     * unknown virtual key and with IllegalStateException when no member returns anything. The
     * result is sorted by catalog version, and the rewriters receive virtualV3BaseUrl joined with
     * registrationPath as the registration base.
     */
    List<RegistrationResultPageItem> collectAllRegistrationResultPageItems(String virtualRepoKey,
                                                                           String packageId, String registrationPath,
                                                                           String virtualV2BaseUrl, String virtualV3BaseUrl,
                                                                           boolean isSemVer2Endpoint, String version) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo == null) {
            throw new IllegalArgumentException("No virtual repo with key: " + virtualRepoKey);
        }
        RequestURLs urLs = new RequestURLs(virtualRepoKey, packageId, registrationPath,
                virtualV2BaseUrl, virtualV3BaseUrl, isSemVer2Endpoint, virtualV3BaseUrl + "/" + registrationPath);
        Map<RepoPriority, LinkedList<RealRepo>> sortedRepos = resolveRepos(virtualRepo, true);
        // get all virtual repo prioritised items
        Map<String, List<RegistrationResultPageItem>> virtualRepoPageItems = findRegistrationResultPageItems(sortedRepos, true, urLs, version)
                .collect(Collectors.groupingBy((l) -> l.getCatalogEntry().getPackageId(), Collectors.toList()));
        // get all virtual repo not prioritised items
        Map<String, List<RegistrationResultPageItem>> virtualNonPrioritisedRepoPageItems = findRegistrationResultPageItems(sortedRepos, false, urLs, version)
                .collect(Collectors.groupingBy((l) -> l.getCatalogEntry().getPackageId(), Collectors.toList()));
        // put non prioritised items into prioritised set if their package id is not already present
        virtualNonPrioritisedRepoPageItems.forEach(virtualRepoPageItems::putIfAbsent);
        if (virtualRepoPageItems.isEmpty()) {
            throw new IllegalStateException("must have at least one page item");
        }
        return virtualRepoPageItems.values().stream().flatMap(Collection::stream).sorted((l, r) ->
                        semVerCompareTo(l.getCatalogEntry().getVersion(), r.getCatalogEntry().getVersion())
        ).collect(Collectors.toList());
    }

    /**
     * Remote items are concatenated before local ones, so when two items share a packageContent
     * URL the remote one is kept.
     */
    private Stream<RegistrationResultPageItem> findRegistrationResultPageItems(Map<RepoPriority, LinkedList<RealRepo>> resolvedRepos, boolean isPrioritised, RequestURLs urLs, String version) {
        return concat(
                processRemoteRepos(resolvedRepos.get(getRemote(isPrioritised)), urLs),
                processLocalRepos(resolvedRepos.get(getLocal(isPrioritised)), urLs)
        ).filter(distinctByKey(RegistrationResultPageItem::getPackageContent))
         // when version is specified never return page items for other versions.
         .filter(l -> version == null || version.equals(NuGetV3LocalAndVirtualCommon.trimSemVer2MetaData(l.getCatalogEntry().getVersion())));
    }

    /**
     * Members whose registration could not be obtained yield null and are skipped. Every remaining
     * item is rewritten so its package id and URLs refer to the virtual repository instead of the
     * remote.
     */
    private Stream<RegistrationResultPageItem> processRemoteRepos(List<RealRepo> remoteRepos, RequestURLs urLs) {
        return Optional.ofNullable(remoteRepos).orElse(Collections.emptyList()).stream()
                .map(remoteRepo -> extractOrFetchRegistrationResultPageItems(
                        urLs.packageId, urLs.registrationPath, urLs.virtualV2BaseUrl, urLs.virtualV3BaseUrl, remoteRepo))
                .filter(Objects::nonNull)
                .flatMap(Function.identity())
                .map(item ->
                        NuGetV3VirtualAndRemoteCommon.registrationResultPageItemReWriter(item,
                                urLs.packageId, urLs.virtualV2BaseUrl, urLs.virtualV3RegistrationBaseUrl));
    }

    /**
     * Each local member is queried for the package's stored metadata, and every matching
     * Properties entry becomes one page item whose URLs are built from the virtual v3 registration
     * base and the v2 base.
     */
    private Stream<RegistrationResultPageItem> processLocalRepos(List<RealRepo> localRepos, RequestURLs urls) {
        return Optional.ofNullable(localRepos).orElse(Collections.emptyList()).stream()
                .filter(Objects::nonNull)
                .map(localRepo -> getCachedMetadataForPackage(localRepo.getKey(), urls.packageId, urls.isSemVer2Endpoint))
                .flatMap(Collection::stream)
                .map(properties -> NuGetV3LocalAndVirtualCommon.propertiesToRegistrationResultPageItem(
                        properties, urls.virtualV3RegistrationBaseUrl, urls.virtualV2BaseUrl));
    }

    /**
     * Returns null rather than an empty stream when the remote has no registration or it has no
     * items; callers filter that null out. The inline-versus-fetch choice is made from the first
     * registration item alone and applied to all of them. Page downloads happen lazily as the
     * stream is consumed.
     */
    private Stream<RegistrationResultPageItem> extractOrFetchRegistrationResultPageItems(String packageId, String registrationPath,
                                                                                         String virtualV2BaseUrl, String virtualV3BaseUrl, RealRepo remoteRepo) {
        RegistrationResult registrationResult = commonUtils.downloadRemoteRegistration(remoteRepo.getKey(), packageId, registrationPath, virtualV2BaseUrl, virtualV3BaseUrl);
        if (registrationResult != null && registrationResult.getItems() != null && !registrationResult.getItems().isEmpty()) {
            // if the first registration item carries its page items inline they are used directly,
            // otherwise every page is fetched from the remote
            if (registrationResult.getItems().get(0).getItems() != null) {
                return registrationResult.getItems().stream().map(RegistrationResultItem::getItems).flatMap(Collection::stream);
            } else {
                return registrationResult.getItems().stream()
                        .map(registrationResultItem -> commonUtils.downloadRemoteRegistrationPage(
                                remoteRepo.getKey(), packageId, registrationResultItem.getLower(),
                                registrationResultItem.getUpper(), registrationPath, virtualV2BaseUrl, virtualV3BaseUrl)
                        )
                        .map(RegistrationResultPage::getItems).flatMap(Collection::stream);
            }
        } else {
            return null;
        }
    }

    /**
     * Filters on the single key "nuget.id" set to packageId, so the result holds every stored
     * version of that package in the repository.
     */
    private List<Properties> getCachedMetadataForPackage(String repoKey, String packageId, boolean isSemVer2) {
        HashMap<String, String> filters = new HashMap<>();
        filters.put("nuget.id", packageId);
        return nuGetService.getMetadata(repoKey, filters, isSemVer2);
    }

    /**
     * Checks the path "id/version", for example "Foo/1.2.0", against the virtual repository's
     * patterns. A rejected path raises NotFoundException, so an excluded package looks absent
     * rather than forbidden.
     */
    private void validateRepoPathPatternIsValid(String id, String version, VirtualRepo virtualRepo) {
        String path = id + "/" + version;
        if (!virtualRepo.isPathPatternValid(virtualRepo.getRepoPath(path), path)) {
            throw new NotFoundException(String.format("Unable to find package %s", id));
        }
    }

    /**
     * Delegates to the member handler and records a non-successful status in statusHolder. Rest
     * and authorization exceptions are logged and recorded instead of propagated, leaving the
     * result null so the caller moves on to the next member.
     */
    private Response getResponse(Repo<NuGetV3WorkContext> repo, String packageId, String registrationPath,
                                 String version, boolean isSemVer2Endpoint, NuGetV3RepoHandler handler, BasicStatusHolder statusHolder,
                                 HttpServletRequest httpRequest, HttpHeaders httpHeaders) {
        Response response = null;
        try {
            response = handler.download(repo, packageId, registrationPath, version, isSemVer2Endpoint, httpRequest, httpHeaders);
            updateStatusHolderIfReturnedError(response, packageId, version, repo.getId(), statusHolder);
        } catch (RestException | AuthorizationRestException e) {
            statusHolder.error(e.getMessage(), log);
            log.debug("Could not download NuGet package: '{}' version:'{}' from repository: '{}', {}",
                    packageId, version, repo.getId(), e.getMessage());
        }
        return response;
    }

    /**
     * Any status outside the successful range adds a message naming the package and version to the
     * holder; the member key appears only in the debug log.
     */
    private void updateStatusHolderIfReturnedError(Response response, String id, String version, String repo, BasicStatusHolder statusHolder) {
        if (!HttpUtils.isSuccessfulResponseCode(response.getStatus())) {
            String msg = "Could not download Nuget package: '" + id + "' version: '" + version + "'";
            statusHolder.error(msg, log);
            log.debug("Could not download NuGet package: '{}' version:'{}' from repository: '{}'",
                    id, version, repo);
        }
    }

    /**
     * Gives createRepo a concrete Repo type built from a work context and a repository key.
     */
    private class NuGetRepo extends ArtifactoryService<NuGetV3WorkContext> {

        public NuGetRepo(NuGetV3WorkContext context, String repoKey) {
            super(context, repoKey);
        }
    }

    /**
     * Bundles the per-request values shared by the registration helpers so they travel as one
     * argument; the helpers read the fields directly.
     */
    @Getter
    @AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"virtualRepoKey", "packageId", "registrationPath", "virtualV2BaseUrl", "virtualV3BaseUrl", "isSemVer2Endpoint", "virtualV3RegistrationBaseUrl",})))
    private static final class RequestURLs {
        String virtualRepoKey;
        String packageId;
        String registrationPath;
        String virtualV2BaseUrl;
        String virtualV3BaseUrl;
        boolean isSemVer2Endpoint;
        String virtualV3RegistrationBaseUrl;
    }
}
