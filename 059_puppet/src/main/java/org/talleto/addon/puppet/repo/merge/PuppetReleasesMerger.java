/*
 * Merges Puppet release entries from several repositories into one list keyed by slug. Each
 * incoming batch is first sorted newest first, then each release is either appended or folded into
 * the matching existing release. Folding combines flags, dates, downloads and scores and fills
 * text fields from whichever side has them.
 */
package org.talleto.addon.puppet.repo.merge;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.puppet.model.Pagination;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.Releases;
import org.jalrenor.repomd.puppet.rest.handler.PuppetRepoHandler;
import org.springframework.context.ApplicationContext;

public class PuppetReleasesMerger extends AbstractPuppetMerger<Release, Releases> {

    public PuppetReleasesMerger(ApplicationContext applicationContext, String repoKey, String name, String moduleGroups) {
        super(applicationContext, repoKey, name, moduleGroups);
    }

    @Override
    protected Class<Releases> getEntriesClass() {
        return Releases.class;
    }

    @Override
    protected Response getEntries(PuppetRepoHandler handler, String name, String moduleGroups, int limit, int offset) {
        return handler.getReleases(name, moduleGroups, limit, offset);
    }

    @Override
    protected Pagination getPagination(Releases entries) {
        return entries.getPagination();
    }

    @Override
    protected List<Release> getResults(Releases entries) {
        return entries.getResults();
    }

    @Override
    protected List<Release> mergeEntries(List<Release> allReleases, List<Release> releases) {
        // Sorting the incoming batch newest first fixes the order in which new releases are
        // appended; the accumulated list as a whole is not re-sorted.
        releases = releases.stream()
                .sorted((r1, r2) -> -r1.compareTo(r2))
                .collect(Collectors.toList());
        for (Release otherRelease : releases) {
            Optional<Release> existingRelease = allReleases.stream()
                    .filter(m -> m.getSlug().equals(otherRelease.getSlug()))
                    .findFirst();
            // A matching slug mutates the existing release in place, so nothing is added to the
            // list.
            if (existingRelease.isPresent()) {
                mergeRelease(existingRelease.get(), otherRelease);
            } else {
                allReleases.add(otherRelease);
            }
        }
        return allReleases;
    }

    private Release mergeRelease(Release currentRelease, Release otherRelease) {
        // Supported is true if either side says so; a null flag counts as false.
        currentRelease.setSupported(toPrimitive(currentRelease.getSupported()) || toPrimitive(otherRelease.getSupported()));
        currentRelease.setCreatedAt(min(currentRelease.getCreatedAt(), otherRelease.getCreatedAt()));
        currentRelease.setUpdatedAt(max(currentRelease.getUpdatedAt(), otherRelease.getUpdatedAt()));
        currentRelease.setDownloads(currentRelease.getDownloads() + otherRelease.getDownloads());
        // The current release's text wins whenever it is non-null, so with local repos merged
        // first, local changelog, readme and license take priority.
        currentRelease.setChangelog(getFirstNonNull(currentRelease.getChangelog(), otherRelease.getChangelog()));
        currentRelease.setReadme(getFirstNonNull(currentRelease.getReadme(), otherRelease.getReadme()));
        // The higher validation score is kept.
        currentRelease.setValidationScore(Math.max(currentRelease.getValidationScore(), otherRelease.getValidationScore()));
        currentRelease.setLicense(getFirstNonNull(currentRelease.getLicense(), otherRelease.getLicense()));
        return currentRelease;
    }

    private String getFirstNonNull(String s1, String s2) {
        return s1 == null ? s2 : s1;
    }

    /**
     * Maps null to false so a missing flag cannot cause an unboxing NullPointerException.
     */
    private boolean toPrimitive(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
