/*
 * Turns stored package properties into the JSON documents of the v3 protocol, and supplies the
 * version order that sorts them. Search entries group the properties by lowercase id and take
 * their shown fields from the highest version. Registration leaves map one property set each; the
 * registration index and pages sort those leaves with semVerCompareTo and derive their lower and
 * upper bounds from that order. parseQ turns a search query into the filter map that the work
 * context receives, and the URLs come from NuGetV3UrlBuilder.
 */
package org.jalrenor.repomd.nugetv3.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nugetv3.NuGetV3WorkContext;
import org.jalrenor.repomd.nugetv3.model.Dependency;
import org.jalrenor.repomd.nugetv3.model.DependencyGroupsItem;
import org.jalrenor.repomd.nugetv3.model.Feed;
import org.jalrenor.repomd.nugetv3.model.RegistrationResult;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultCatalogEntry;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultItem;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPage;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPageItem;
import org.jalrenor.repomd.nugetv3.model.RegistrationSpecificVersion;
import org.jalrenor.repomd.nugetv3.model.Resource;
import org.jalrenor.repomd.nugetv3.model.SearchResult;
import org.jalrenor.repomd.nugetv3.model.SearchResultData;
import org.jalrenor.repomd.nugetv3.model.SearchResultDataVersion;

/**
 * What the v3 answers of local and virtual repositories share: the service index, the registrations and search
 * answers built from the packages' metadata, and the NuGet version order.
 */
public class NuGetV3LocalAndVirtualCommon {

    /**
     * Accepts dotted digits with an optional "-label" and "+metadata": "1.0.0-beta.1+sha" matches,
     * while "v1.0" and "1.0-" do not. Only strings that match get the numeric order.
     */
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*(-[0-9A-Za-z.-]+)?(\\+[0-9A-Za-z.-]+)?");

    private NuGetV3LocalAndVirtualCommon() {
    }

    /**
     * The service index (index.json) of the repository.
     */
    public static String getRootFeedDocumentEntity(Repo<NuGetV3WorkContext> repo) {
        // Trailing slashes are removed first, so appending "/query" does not give a double slash.
        String v2 = StringUtils.removeEnd(repo.getWorkContext().getBaseUrl(), "/");
        String v3 = StringUtils.removeEnd(repo.getWorkContext().getV3Url(), "/");
        // Holds ten entries. Search and plain registration each appear under three type names, and
        // the SemVer 2 registration base appears under "RegistrationsBaseUrl/3.6.0". Three legacy
        // and publish types point at the v2 base URL.
        List<Resource> resources = Arrays.asList(
                resource(v3 + "/query", "SearchQueryService"),
                resource(v3 + "/query", "SearchQueryService/3.0.0-beta"),
                resource(v3 + "/query", "SearchQueryService/3.0.0-rc"),
                resource(v3 + "/registration/", "RegistrationsBaseUrl"),
                resource(v3 + "/registration/", "RegistrationsBaseUrl/3.0.0-beta"),
                resource(v3 + "/registration/", "RegistrationsBaseUrl/3.0.0-rc"),
                resource(v3 + "/registration-semver2/", "RegistrationsBaseUrl/3.6.0"),
                resource(v2, "LegacyGallery"),
                resource(v2, "LegacyGallery/2.0.0"),
                resource(v2, "PackagePublish/2.0.0"));
        return toJson(Feed.builder().version("3.0.0").resources(resources).build());
    }

    private static Resource resource(String id, String type) {
        return Resource.builder().id(id).type(type).build();
    }

    /**
     * Serializes a built document with the shared JsonUtils instance.
     */
    public static String toJson(Object value) {
        return JsonUtils.getInstance().valueToString(value);
    }

    /**
     * The version without its SemVer 2.0 build metadata: "1.0.0+abc" gives "1.0.0".
     */
    public static String trimSemVer2MetaData(String version) {
        // Null stays null, and a version without "+" comes back whole; only the first "+" counts.
        return version == null ? null : StringUtils.substringBefore(version, "+");
    }

    /**
     * The NuGet version order: the numeric parts (missing ones are 0), then a release above its prereleases, the
     * prerelease labels compared part by part (numbers as numbers, below text, text ignoring case). Build metadata
     * does not count. Text that is no version (e.g. a lookup bound such as "\0") is compared as text.
     */
    public static int semVerCompareTo(String left, String right) {
        // If either side fails the version pattern, including null, both go to plain string order
        // with null read as empty. So "latest" against "1.0" is positive, because 'l' sorts after
        // '1'.
        if (!isVersion(left) || !isVersion(right)) {
            return StringUtils.defaultString(left).compareTo(StringUtils.defaultString(right));
        }
        // Splits at the first '-' only, so "1.0.0-rc-1" gives the numbers "1.0.0" and the label
        // "rc-1".
        String[] l = StringUtils.split(trimSemVer2MetaData(StringUtils.defaultString(left)), "-", 2);
        String[] r = StringUtils.split(trimSemVer2MetaData(StringUtils.defaultString(right)), "-", 2);
        String[] lNumbers = l.length == 0 ? new String[0] : StringUtils.split(l[0], '.');
        String[] rNumbers = r.length == 0 ? new String[0] : StringUtils.split(r[0], '.');
        // Runs to the longer list and pads it with "0", so "1.0" equals "1.0.0", and "1.2" is
        // below "1.10" because parts compare as numbers.
        for (int i = 0; i < Math.max(lNumbers.length, rNumbers.length); i++) {
            int c = comparePart(i < lNumbers.length ? lNumbers[i] : "0", i < rNumbers.length ? rNumbers[i] : "0");
            if (c != 0) {
                return c;
            }
        }
        String lLabel = l.length > 1 ? l[1] : null;
        String rLabel = r.length > 1 ? r[1] : null;
        // Traced: "1.0.0" against "1.0.0-beta" returns 1, the reverse returns -1, and two missing
        // labels return 0.
        if (lLabel == null || rLabel == null) {
            return lLabel == null ? (rLabel == null ? 0 : 1) : -1;
        }
        String[] lParts = StringUtils.split(lLabel, '.');
        String[] rParts = StringUtils.split(rLabel, '.');
        // Only the shared parts are compared here; "alpha.2" against "alpha.10" returns -1 at the
        // second part.
        for (int i = 0; i < Math.min(lParts.length, rParts.length); i++) {
            int c = comparePart(lParts[i], rParts[i]);
            if (c != 0) {
                return c;
            }
        }
        // When the shared parts are equal the longer label wins, so "alpha" is below "alpha.1".
        return Integer.compare(lParts.length, rParts.length);
    }

    private static boolean isVersion(String version) {
        return version != null && VERSION.matcher(version).matches();
    }

    private static int comparePart(String left, String right) {
        // The isEmpty test is there because commons-lang 2 calls "" numeric, and BigInteger would
        // reject it.
        boolean lNumeric = StringUtils.isNumeric(left) && !left.isEmpty();
        boolean rNumeric = StringUtils.isNumeric(right) && !right.isEmpty();
        if (lNumeric && rNumeric) {
            // BigInteger keeps parts longer than a long from overflowing.
            return new java.math.BigInteger(left).compareTo(new java.math.BigInteger(right));
        }
        // For example "1" against "alpha" gives -1.
        if (lNumeric != rNumeric) {
            return lNumeric ? -1 : 1;
        }
        return left.compareToIgnoreCase(right);
    }

    /**
     * The listed flag and both base URLs come from the caller; the local handler passes true and
     * its v2 base URL as contentBaseUrl.
     */
    public static RegistrationSpecificVersion buildRegistrationSpecificVersion(String packageId, String version,
            boolean listed, String contentBaseUrl, String v3RegistrationUrl) {
        return RegistrationSpecificVersion.builder()
                .id(NuGetV3UrlBuilder.registrationSpecificVersion(v3RegistrationUrl, packageId, version))
                .listed(listed)
                .packageContent(NuGetV3UrlBuilder.packageContent(contentBaseUrl, packageId, version))
                .registration(NuGetV3UrlBuilder.registration(v3RegistrationUrl, packageId))
                .build();
    }

    /**
     * totalHits is passed separately because data may hold only one page of the matches.
     */
    public static SearchResult buildSearchResult(List<SearchResultData> data, long totalHits) {
        return SearchResult.builder().totalHits(totalHits).data(data).build();
    }

    /**
     * The filters of a v3 search query: "id:Foo" (part of the id), "packageid:Foo" (the whole id), "version:",
     * "title:", "tags:", "author:", "description:", "summary:"; a term without a field searches the ids.
     */
    public static Map<String, String> parseQ(String q) {
        // A repeated field keeps its last value, and a bare term and "id:" share the key "id".
        // "packageid:" and "version:" map to the property names "nuget.id" and "nuget.version".
        Map<String, String> filters = new HashMap<>();
        // A null or blank q splits into no terms and gives an empty map; terms are split on
        // whitespace.
        for (String term : StringUtils.split(StringUtils.defaultString(q))) {
            // Field names ignore case, and the value is everything after the first colon, so
            // "Version:1.0" and "packageid:a:b" give "1.0" and "a:b".
            String field = StringUtils.substringBefore(term, ":").toLowerCase();
            String value = StringUtils.substringAfter(term, ":");
            if (!term.contains(":")) {
                filters.put("id", term);
            } else if ("packageid".equals(field)) {
                filters.put("nuget.id", value);
            } else if ("version".equals(field)) {
                filters.put("nuget.version", value);
            } else if (Arrays.asList("id", "title", "tags", "author", "description", "summary").contains(field)) {
                filters.put(field, value);
            }
        }
        return filters;
    }

    /**
     * One search entry a package id, with its versions (lowest first) and its highest version; prerelease versions
     * only with preRelease.
     */
    public static List<SearchResultData> buildSearchResultData(boolean preRelease, String v3RegistrationBaseUrl,
            List<Properties> propertiesList) {
        // Null input gives an immutable empty list.
        if (propertiesList == null) {
            return Collections.emptyList();
        }
        // Without preRelease, a version is dropped when its part before "+" contains "-":
        // "1.0.0-rc" goes and "1.0.0+build-5" stays. The groups keep the order in which the ids
        // first appear.
        Map<String, List<Properties>> byId = propertiesList.stream()
                .filter(p -> preRelease || !StringUtils.contains(trimSemVer2MetaData(p.getVersion()), "-"))
                .collect(Collectors.groupingBy(Properties::getLowerCaseId, LinkedHashMap::new, Collectors.toList()));
        List<SearchResultData> result = new ArrayList<>();
        byId.values().forEach(versions -> {
            // Sorting lowest first puts the highest version last, and that version supplies the
            // entry's shown fields; groupingBy never makes an empty group, so the index is valid.
            versions.sort((a, b) -> semVerCompareTo(a.getVersion(), b.getVersion()));
            Properties latest = versions.get(versions.size() - 1);
            // Each kept version becomes one line with its own leaf URL and download count.
            List<SearchResultDataVersion> dataVersions = versions.stream().map(p -> SearchResultDataVersion.builder()
                    .id(NuGetV3UrlBuilder.registrationSpecificVersion(v3RegistrationBaseUrl, p.getId(), p.getVersion()))
                    .version(p.getVersion())
                    .downloads(p.getVersionDownloadCount())
                    .build()).collect(Collectors.toList());
            // Authors stay one string inside a one-element list, and tags are split on whitespace.
            result.add(SearchResultData.builder()
                    .id(NuGetV3UrlBuilder.registration(v3RegistrationBaseUrl, latest.getId()))
                    .type("Package")
                    .registration(NuGetV3UrlBuilder.registration(v3RegistrationBaseUrl, latest.getId()))
                    .packageId(latest.getId())
                    .version(latest.getVersion())
                    .description(latest.getDescription())
                    .summary(latest.getSummary())
                    .title(latest.getTitle())
                    .iconUrl(latest.getIconUrl())
                    .licenseUrl(latest.getLicenseUrl())
                    .projectUrl(latest.getProjectUrl())
                    .tags(latest.getTags() == null ? null : Arrays.asList(StringUtils.split(latest.getTags())))
                    .authors(latest.getAuthors() == null ? null : Collections.singletonList(latest.getAuthors()))
                    .totalDownloads(versions.stream().mapToLong(Properties::getVersionDownloadCount).sum())
                    .versions(dataVersions)
                    .build());
        });
        // A package whose versions were all dropped as prereleases yields no entry.
        return result;
    }

    /**
     * The registration leaf of one package version, its content at the v2 download.
     */
    public static RegistrationResultPageItem propertiesToRegistrationResultPageItem(Properties properties,
            String v3RegistrationBaseUrl, String v2BaseUrl) {
        // Builds one leaf per stored version, with listed fixed to true and the package content
        // pointing at the v2 base URL in both the leaf and its catalog entry.
        String id = properties.getId();
        String version = properties.getVersion();
        return RegistrationResultPageItem.builder()
                .id(NuGetV3UrlBuilder.registrationSpecificVersion(v3RegistrationBaseUrl, id, version))
                .packageContent(NuGetV3UrlBuilder.packageContent(v2BaseUrl, id, version))
                .registration(NuGetV3UrlBuilder.registration(v3RegistrationBaseUrl, id))
                .catalogEntry(RegistrationResultCatalogEntry.builder()
                        .packageId(id)
                        .version(version)
                        .authors(properties.getAuthors())
                        .description(properties.getDescription())
                        .iconUrl(properties.getIconUrl())
                        .language(properties.getLanguage())
                        .licenseUrl(properties.getLicenseUrl())
                        .listed(true)
                        .packageContent(NuGetV3UrlBuilder.packageContent(v2BaseUrl, id, version))
                        .projectUrl(properties.getProjectUrl())
                        .requireLicenseAcceptance(properties.isRequireLicenseAcceptance())
                        .summary(properties.getSummary())
                        .tags(properties.getTags() == null ? null : Arrays.asList(StringUtils.split(properties.getTags())))
                        .title(properties.getTitle())
                        .dependencyGroups(dependencyGroups(properties.getDependencies(), v3RegistrationBaseUrl))
                        .build())
                .build();
    }

    /**
     * From the v2 form "id:range:framework|..." (grouped by framework).
     */
    private static List<DependencyGroupsItem> dependencyGroups(String dependencies, String v3RegistrationBaseUrl) {
        // Blank input returns null, not an empty list.
        if (StringUtils.isBlank(dependencies)) {
            return null;
        }
        // Insertion order keeps the frameworks in the order in which they first appear.
        Map<String, List<Dependency>> byFramework = new LinkedHashMap<>();
        for (String dependency : StringUtils.split(dependencies, '|')) {
            // The -1 limit keeps empty trailing parts, so "A::" yields three parts and an empty
            // range.
            String[] parts = dependency.split(":", -1);
            // An entry without a framework falls into the "" group, which trimToNull writes with a
            // null targetFramework.
            String framework = parts.length > 2 ? parts[2] : "";
            List<Dependency> group = byFramework.computeIfAbsent(framework, k -> new ArrayList<>());
            // An entry with a blank id still creates its framework group, which marks a framework
            // with no dependencies. "A:[1.0,):net45|::net40" gives a net45 group holding A and a
            // net40 group whose dependencies are null.
            if (StringUtils.isNotBlank(parts[0])) {
                group.add(Dependency.builder().packageId(parts[0]).range(parts.length > 1 ? parts[1] : null)
                        .registration(NuGetV3UrlBuilder.registration(v3RegistrationBaseUrl, parts[0])).build());
            }
        }
        return byFramework.entrySet().stream().map(e -> DependencyGroupsItem.builder()
                .targetFramework(StringUtils.trimToNull(e.getKey()))
                .dependencies(e.getValue().isEmpty() ? null : e.getValue()).build()).collect(Collectors.toList());
    }

    /**
     * A registration index with all the versions inlined in one page.
     */
    public static RegistrationResult registrationResultPageItemsToRegistrationResult(
            List<RegistrationResultPageItem> items, String v3RegistrationBaseUrl) {
        // No items give count 0, an empty page list and no id.
        if (items == null || items.isEmpty()) {
            return RegistrationResult.builder().count(0).items(Collections.emptyList()).build();
        }
        // Takes the id from the first item as given, before sorting; the items must all share one
        // package id.
        String packageId = items.get(0).getCatalogEntry().getPackageId();
        // sort works on a copy, so the caller's list keeps its order.
        List<RegistrationResultPageItem> sorted = sort(items);
        // The page bounds come from the sorted ends: versions "2.0", "1.0-beta" and "1.0" give
        // lower "1.0-beta" and upper "2.0", and the page id is built from them.
        String lower = lowest(sorted);
        String upper = highest(sorted);
        RegistrationResultItem page = RegistrationResultItem.builder()
                .id(NuGetV3UrlBuilder.registrationPage(v3RegistrationBaseUrl, packageId, lower, upper))
                .count(sorted.size())
                .items(sorted)
                .parent(NuGetV3UrlBuilder.registration(v3RegistrationBaseUrl, packageId))
                .lower(lower)
                .upper(upper)
                .build();
        // One page holds every version, so the index count is 1 however many versions there are.
        return RegistrationResult.builder()
                .id(NuGetV3UrlBuilder.registration(v3RegistrationBaseUrl, packageId))
                .count(1)
                .items(Collections.singletonList(page))
                .build();
    }

    public static RegistrationResultPage registrationResultPageItemsToRegistrationResultPage(
            List<RegistrationResultPageItem> items, String packageId, String lower, String upper,
            String v3RegistrationBaseUrl) {
        // The bounds are inclusive and compared in version order. With lower "1.0" and upper
        // "2.0", "2.0.0" is kept because padding makes it equal, while "2.0.1" is not. A bound
        // that fails the version pattern is compared as text.
        List<RegistrationResultPageItem> inRange = sort(items).stream()
                .filter(i -> semVerCompareTo(i.getCatalogEntry().getVersion(), lower) >= 0 &&
                        semVerCompareTo(i.getCatalogEntry().getVersion(), upper) <= 0)
                .collect(Collectors.toList());
        // The page id uses the requested bounds rather than those of the versions found, and an
        // empty range still answers with count 0.
        return RegistrationResultPage.builder()
                .id(NuGetV3UrlBuilder.registrationPage(v3RegistrationBaseUrl, packageId, lower, upper))
                .count(inRange.size())
                .items(inRange)
                .parent(NuGetV3UrlBuilder.registration(v3RegistrationBaseUrl, packageId))
                .lower(lower)
                .upper(upper)
                .build();
    }

    /**
     * Returns a sorted copy, lowest version first, so the input list is not reordered.
     */
    private static List<RegistrationResultPageItem> sort(List<RegistrationResultPageItem> items) {
        List<RegistrationResultPageItem> sorted = new ArrayList<>(items);
        sorted.sort((l, r) -> semVerCompareTo(l.getCatalogEntry().getVersion(), r.getCatalogEntry().getVersion()));
        return sorted;
    }

    /**
     * Callers must pass a non-empty list; the registration index checks for that before calling.
     */
    private static String lowest(List<RegistrationResultPageItem> sorted) {
        return sorted.get(0).getCatalogEntry().getVersion();
    }

    private static String highest(List<RegistrationResultPageItem> sorted) {
        return sorted.get(sorted.size() - 1).getCatalogEntry().getVersion();
    }
}
