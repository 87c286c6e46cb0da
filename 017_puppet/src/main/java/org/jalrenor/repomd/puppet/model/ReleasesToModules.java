/*
 * Builds the single-module page the API returns from a module's releases index. It sorts a copy of
 * the releases latest first and picks the latest one. Module-level values are copied from that
 * release, while downloads and dates are aggregated over all releases. Each release is then
 * reduced to a ReleaseMinor for the module's release list.
 */
package org.jalrenor.repomd.puppet.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Turns a module's releases index into the module as the API gives it: a page holding that one module (none when
 * the index holds no release).
 */
public class ReleasesToModules {

    public Modules convert(ReleaseIndex releaseIndex) {
        Modules modules = new Modules();
        // A null index, a null list and an empty list all give the page with no results.
        if (releaseIndex == null || releaseIndex.getReleases() == null || releaseIndex.getReleases().isEmpty()) {
            return modules;
        }
        // Latest version first
        List<IndexedRelease> releases = new ArrayList<>(releaseIndex.getReleases());
        // Negating compareTo reverses the semantic order: versions 1.0.0 and 2.0.0 become 2.0.0,
        // 1.0.0. Sorting a copy leaves the index's own list untouched.
        releases.sort((r1, r2) -> -r1.compareTo(r2));
        // The index's recorded latest version wins when a release carries it. Otherwise the
        // highest version, first after sorting, is used; the list is non-empty here, so get(0)
        // exists.
        IndexedRelease latest = releases.stream()
                .filter(release -> release.getVersion() != null && release.getVersion().equals(releaseIndex.getLatestVersion()))
                .findFirst().orElse(releases.get(0));

        Module module = new Module();
        ModuleMinor moduleMinor = latest.getModule();
        if (moduleMinor != null) {
            module.setUri(moduleMinor.getUri());
            module.setSlug(moduleMinor.getSlug());
            module.setName(moduleMinor.getName());
            module.setOwner(moduleMinor.getOwner());
            module.setDeprecatedAt(moduleMinor.getDeprecatedAt());
        }
        // The module's values are its latest release's; its dates span all its releases
        module.setSupported(latest.getSupported());
        module.setEndorsement(latest.getEndorsement());
        module.setModuleGroup(latest.getModuleGroup());
        module.setCurrentRelease(latest.toRelease());
        // Downloads add up over every release, e.g. 10 and 5 give 15.
        module.setDownloads(releases.stream().mapToLong(Release::getDownloads).sum());
        // Dates compare as plain strings, which orders same-format ISO 8601 timestamps
        // chronologically. Releases without a date are skipped, and when none has one the field is
        // null.
        module.setCreatedAt(releases.stream().map(Release::getCreatedAt).filter(date -> date != null)
                .min(String::compareTo).orElse(null));
        module.setUpdatedAt(releases.stream().map(Release::getUpdatedAt).filter(date -> date != null)
                .max(String::compareTo).orElse(null));
        if (latest.getMetadata() != null) {
            module.setHomepageUrl(latest.getMetadata().getProjectPage());
            module.setIssuesUrl(latest.getMetadata().getIssuesUrl());
        }
        // The release list keeps the latest-first order of the sorted copy.
        module.setReleases(releases.stream().map(this::toReleaseMinor).collect(Collectors.toList()));
        modules.getResults().add(module);
        return modules;
    }

    private ReleaseMinor toReleaseMinor(Release release) {
        ReleaseMinor minor = new ReleaseMinor();
        minor.setUri(release.getUri());
        minor.setSlug(release.getSlug());
        minor.setVersion(release.getVersion());
        minor.setSupported(release.getSupported());
        minor.setCreatedAt(release.getCreatedAt());
        minor.setDeletedAt(release.getDeletedAt());
        minor.setFileUri(release.getFileUri());
        minor.setFileSize(release.getFileSize());
        return minor;
    }
}
