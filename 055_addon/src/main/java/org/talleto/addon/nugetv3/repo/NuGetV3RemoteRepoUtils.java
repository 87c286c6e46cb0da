/*
 * Rebuilds upstream NuGet V3 models so their URLs point at this repository, for use by
 * NuGetV3RemoteRepoHandler. Service-index resources get new ids from the per-type converters in
 * NuGetV3VirtualAndRemoteCommon. Registration indexes and pages are copied with new ids, parents
 * and item lists, while counts and lower and upper bounds pass through unchanged. Each leaf item
 * is rewritten by registrationResultPageItemReWriter.
 */
package org.talleto.addon.nugetv3.repo;

import java.net.URI;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jalrenor.repomd.nugetv3.model.RegistrationResult;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultItem;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPage;
import org.jalrenor.repomd.nugetv3.model.RegistrationResultPageItem;
import org.jalrenor.repomd.nugetv3.model.Resource;
import org.jalrenor.repomd.nugetv3.util.NuGetV3UrlBuilder;

public class NuGetV3RemoteRepoUtils {
    private NuGetV3RemoteRepoUtils() {
        // utility class
    }

    /**
     * Returns null for a resource type with no converter, which the caller filters out; otherwise
     * type, comment and client version are kept and only the id is replaced by the converter's
     * URL.
     */
    static Resource originalToArtifactoryResourceConverter(Resource original, String v2BaseUrl, String v3BaseUrl) {
        if (!NuGetV3VirtualAndRemoteCommon.originalToArtifactoryResourceConverters.containsKey(original.getType())) {
            return null;
        }

        String convertedUrl = NuGetV3VirtualAndRemoteCommon.originalToArtifactoryResourceConverters.get(original.getType()).convert(v2BaseUrl, v3BaseUrl);
        return Resource.builder()
                .id(convertedUrl)
                .type(original.getType())
                .comment(original.getComment())
                .clientVersion(original.getClientVersion())
                .build();
    }

    static RegistrationResult rewriteRegistrationUrls(RegistrationResult original, String packageId,
                                                      String v2BaseUrl, String v3RegistrationUrl) {
        // A null item list stays null instead of becoming empty; the index id uses packageId as
        // given.
        List<RegistrationResultItem> rewrittenItems =
                (original.getItems() == null) ? null : original.getItems().stream()
                        .map(x -> registrationResultItemReWriter(x, packageId, v2BaseUrl, v3RegistrationUrl))
                        .collect(Collectors.toList());

        return RegistrationResult.builder()
                .count(original.getCount())
                .id(NuGetV3UrlBuilder.registration(v3RegistrationUrl, packageId))
                .items(rewrittenItems)
                .build();
    }

    private static RegistrationResultItem registrationResultItemReWriter(RegistrationResultItem original, String packageId,
                                                                         String v2BaseUrl, String v3RegistrationUrl) {
        // An item without inline leaves is a paged item: its id becomes the page URL for its lower
        // and upper bounds and it gets no parent. An item with leaves gets the registration index
        // URL as both id and parent, and each leaf is rewritten.
        boolean isPagingEnabled = original.getItems() == null;
        // The packageId is lowercased for this URL only; the page URL and the index ids elsewhere
        // in this class use it as given.
        URI registrationUrl = NuGetV3UrlBuilder.registration(v3RegistrationUrl, packageId.toLowerCase());
        URI registrationPageUrl = NuGetV3UrlBuilder.registrationPage(v3RegistrationUrl, packageId,
                original.getLower(), original.getUpper());

        List<RegistrationResultPageItem> rewrittenItems =
                (isPagingEnabled) ? null : original.getItems().stream()
                        .map(x -> NuGetV3VirtualAndRemoteCommon.registrationResultPageItemReWriter(x, packageId, v2BaseUrl,
                                v3RegistrationUrl)).collect(Collectors.toList());

        return RegistrationResultItem.builder()
                .count(original.getCount())
                .parent((isPagingEnabled) ? null : registrationUrl)
                .lower(original.getLower())
                .upper(original.getUpper())
                .items(rewrittenItems)
                .id((isPagingEnabled) ? registrationPageUrl : registrationUrl)
                .build();
    }

    static RegistrationResultPage rewriteRegistrationPageUrls(RegistrationResultPage original, String packageId,
                                                              String v2BaseUrl, String v3RegistrationUrl) {
        // A null page yields an empty RegistrationResultPage rather than null.
        if (Objects.isNull(original)) {
            return new RegistrationResultPage();
        }
        String lower = original.getLower();
        String upper = original.getUpper();

        // The page id needs both bounds; if either is missing the id is null, while the parent
        // always points at the registration index.
        URI rewrittenRegPageUrl = (Objects.isNull(lower) || Objects.isNull(upper)) ? null :
                NuGetV3UrlBuilder.registrationPage(v3RegistrationUrl, packageId, lower, upper);
        URI rewrittenParent = NuGetV3UrlBuilder.registration(v3RegistrationUrl, packageId);
        List<RegistrationResultPageItem> rewrittenItems = (Objects.isNull(original.getItems())) ? null :
                original.getItems().stream()
                        .map(x -> NuGetV3VirtualAndRemoteCommon.registrationResultPageItemReWriter(x, packageId,
                                v2BaseUrl, v3RegistrationUrl))
                        .collect(Collectors.toList());

        return RegistrationResultPage.builder()
                .id(rewrittenRegPageUrl)
                .count(original.getCount())
                .lower(lower)
                .upper(upper)
                .parent(rewrittenParent)
                .items(rewrittenItems)
                .build();
    }
}
