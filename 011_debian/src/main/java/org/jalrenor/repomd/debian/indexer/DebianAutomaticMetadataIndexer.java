/*
 * Turns a batch of Debian index events into writes of Packages indexes and Release files, in a
 * fixed order. index sorts each event's places into full rebuilds or stanza edits and queues
 * forced architectures that have no index yet. It then runs all rebuilds, then all edits, then
 * writes one Release per distribution touched. Rebuilds and edits share one
 * DebianPackagesMetadataIndexer created per call around the shared metadata cache. The Release
 * step rescans the repository for Packages files, so it runs last to see the new ones.
 */
package org.jalrenor.repomd.debian.indexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.debian.DebianArtifactAttributesProvider;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.jalrenor.repomd.debian.packages.DebianPackagesContext;
import org.jalrenor.repomd.debian.packages.DebianPackagesMetadataIndexer;
import org.jalrenor.repomd.debian.release.DebianReleaseContext;
import org.jalrenor.repomd.debian.release.DebianReleaseMetadataIndexer;
import org.jalrenor.repomd.debian.util.DebianAutomaticConstants;
import org.jalrenor.repomd.debian.util.DebianConstants;
import org.jalrenor.repomd.debian.util.DebianUtils;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithMetadata;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.index.DeltaIndexEventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes a repository of the automatic layout: packages anywhere, published in a distribution, component and
 * architecture by their attributes, indexed in dists/&lt;distribution&gt;/&lt;component&gt;/binary-&lt;arch&gt;/Packages
 * and dists/&lt;distribution&gt;/Release. A package of architecture "all" goes into every architecture of its
 * component; every component gets the work context's forced architectures.
 * <p>
 * Recalculating, it rebuilds the Packages index of each event's place from the packages published there;
 * incrementally, it changes only the stanzas of the events' packages in the existing index (an event without a
 * package, or a place without an index yet, is recalculated). Then it writes the Release of each distribution
 * the events touched.
 */
public class DebianAutomaticMetadataIndexer implements RepoMetadataIndexer<DebianRepoWorkContext, DebianIndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(DebianAutomaticMetadataIndexer.class);

    /**
     * Passed to each per-call DebianPackagesMetadataIndexer.
     */
    private final DpkgPackagesMetadataCache cache;
    /**
     * When false, every event's place is fully rebuilt and no stanza edits are made.
     */
    private final boolean incremental;

    public DebianAutomaticMetadataIndexer(DpkgPackagesMetadataCache cache, boolean incremental) {
        this.cache = cache;
        this.incremental = incremental;
    }

    @Override
    public void index(Repo<DebianRepoWorkContext> repo, DebianIndexEvent... indexEvents) {
        // A null or empty batch only logs; no Packages index or Release file is written.
        if (indexEvents == null || indexEvents.length == 0) {
            log.debug("No Debian index events for repo {}", repo.getId());
            return;
        }
        DebianPackagesMetadataIndexer packagesIndexer = new DebianPackagesMetadataIndexer(repo, cache);
        // Keyed by folder, so several events for one place lead to a single rebuild. LinkedHashMap
        // keeps the order in which places were first seen.
        Map<String, DebianPackagesContext> toRecalculate = new LinkedHashMap<>();
        // Keeps each folder's events in arrival order. Later events for a path win: ADD then
        // DELETE of a.deb leaves no stanza, and DELETE then ADD leaves one.
        Map<String, List<DebianIndexEvent>> toUpdate = new LinkedHashMap<>();
        // Sorted and free of duplicates, so each distribution gets one Release. Releases are
        // written in name order.
        Map<String, Set<String>> componentsByDistribution = new TreeMap<>();

        for (DebianIndexEvent event : indexEvents) {
            // Every event registers its component, whatever happens to its place, so its
            // distribution's Release and forced architectures are handled.
            componentsByDistribution.computeIfAbsent(event.getDistribution(), d -> new TreeSet<>())
                    .add(event.getComponent());
            // A single architecture stays as it is, while "all" spreads over several. Example: an
            // "all" package in main with forced {amd64} and an existing main/binary-arm64 index
            // gives places amd64 and arm64.
            for (String architecture : architectures(repo, event.getDistribution(), event.getComponent(),
                    event.getArchitecture())) {
                DebianPackagesContext place = new DebianPackagesContext(event.getDistribution(), event.getComponent(),
                        architecture);
                String folder = DebianUtils.getArchitecturePath(place.getDistribution(), place.getComponent(),
                        architecture);
                // Rebuilds in four cases: non-incremental mode, an event without an artifact, an
                // ALL event, or no Packages file to edit yet. A DELETE with an artifact against an
                // existing index is edited.
                if (!incremental || event.isWholeIndex() || event.getEventType() == DeltaIndexEventType.ALL
                        || !repo.exists(folder + "/" + DebianPackagesMetadataIndexer.PACKAGES_FILENAME)) {
                    toRecalculate.put(folder, place);
                } else {
                    toUpdate.computeIfAbsent(folder, f -> new ArrayList<>()).add(event);
                }
            }
        }
        // every component indexed gets the forced architectures, with an index even when it is empty
        componentsByDistribution.forEach((distribution, components) -> components.forEach(component ->
                repo.getWorkContext().getForcedArchitectures().forEach(architecture -> {
                    // Runs over the components of every distribution touched, including those
                    // reached only by deletes.
                    String folder = DebianUtils.getArchitecturePath(distribution, component, architecture);
                    if (!repo.exists(folder + "/" + DebianPackagesMetadataIndexer.PACKAGES_FILENAME)) {
                        // Only adds a place that has no Packages file; putIfAbsent keeps one
                        // already queued by an event.
                        toRecalculate.putIfAbsent(folder, new DebianPackagesContext(distribution, component,
                                architecture));
                    }
                })));

        toRecalculate.forEach((folder, place) -> {
            log.debug("Recalculating the Debian index {}", folder);
            // The rebuild lists the packages carrying this place's three attributes and writes
            // their metadata as the new index.
            packagesIndexer.writePackages(folder, packagesIndexer.withMetadata(published(repo, place)));
            // A rebuilt index already reflects the current attributes, so queued edits for the
            // same folder are dropped instead of applied on top.
            toUpdate.remove(folder);
        });
        toUpdate.forEach((folder, events) -> {
            log.debug("Updating the Debian index {} with {} events", folder, events.size());
            // The stanzas of the existing index, keyed so that an artifact path can remove its
            // entry; the map is changed in place below.
            Map<String, String> stanzas = packagesIndexer.readStanzas(folder);
            for (DebianIndexEvent event : events) {
                Artifact artifact = event.getArtifact();
                // Removing first makes OVERRIDE and a repeated ADD replace the old stanza instead
                // of adding a second. A DELETE stops here.
                stanzas.remove(artifact.getPath());
                if (event.getEventType() != DeltaIndexEventType.DELETE) {
                    // Metadata is built for this one artifact and its stanza merged in; putAll
                    // overwrites any entry with the same key.
                    List<ArtifactWithMetadata> added = packagesIndexer.withMetadata(Collections.singletonList(artifact));
                    stanzas.putAll(DebianPackagesMetadataIndexer.stanzas(added));
                }
            }
            // The whole file is rewritten from the edited stanzas.
            packagesIndexer.writeStanzas(folder, stanzas.values());
        });

        // Runs after every Packages write so the Release scan sees the new indexes.
        componentsByDistribution.keySet().forEach(distribution -> indexRelease(repo, distribution));
    }

    /**
     * Writes the Release of the distribution over all its Packages indexes (and their by-hash copies).
     */
    static void indexRelease(Repo<DebianRepoWorkContext> repo, String distribution) {
        // Sorted sets deduplicate. Example: indexes at main/binary-amd64, main/binary-arm64 and
        // contrib/binary-amd64 give components {contrib, main} and folders {binary-amd64,
        // binary-arm64}.
        Set<String> components = new TreeSet<>();
        Set<String> architectureFolders = new TreeSet<>();
        // The set of places whose Packages indexes the by-hash step works on.
        Set<DebianPackagesContext> places = new java.util.HashSet<>();
        for (String[] place : indexedPlaces(repo, distribution)) {
            components.add(place[0]);
            architectureFolders.add("binary-" + place[1]);
            places.add(new DebianPackagesContext(distribution, place[0], place[1]));
        }
        String distributionPath = DebianAutomaticConstants.DISTS_DIR + "/" + distribution;
        log.debug("Writing {}/{}", distributionPath, DebianConstants.RELEASE_FILENAME);
        // Returns the artifacts the Release step indexed; they go to the by-hash step together
        // with the places found.
        List<Artifact> indexed = new DebianReleaseMetadataIndexer(repo, null)
                .indexRelease(new DebianReleaseContext(distribution, components, architectureFolders), distributionPath);
        // Runs after the Release is written, over all places of the distribution, not only those
        // touched by the events.
        DebianUtils.addByHashPackages(repo, places, indexed);
    }

    /**
     * The component and architecture of each Packages index of the distribution.
     */
    private static List<String[]> indexedPlaces(Repo<DebianRepoWorkContext> repo, String distribution) {
        // The trailing slash keeps "stable" from matching "stable-updates". The search root is
        // passed without it.
        String prefix = DebianAutomaticConstants.DISTS_DIR + "/" + distribution + "/";
        List<String[]> places = new ArrayList<>();
        for (Artifact index : repo.findArtifacts(prefix.substring(0, prefix.length() - 1),
                DebianPackagesMetadataIndexer.PACKAGES_FILENAME)) {
            String path = index.getPath();
            // Drops results outside this distribution's own directory.
            if (!path.startsWith(prefix)) {
                continue;
            }
            // Example: "main/binary-amd64/Packages" splits into three parts and gives {"main",
            // "amd64"}. Deeper paths, compressed forms and folders without the binary- prefix fail
            // the checks and are skipped.
            String[] elements = path.substring(prefix.length()).split("/");
            if (elements.length == 3 && elements[1].startsWith("binary-")
                    && elements[2].equals(DebianPackagesMetadataIndexer.PACKAGES_FILENAME)) {
                places.add(new String[]{elements[0], elements[1].substring("binary-".length())});
            }
        }
        return places;
    }

    /**
     * The architecture itself, or for "all" every architecture of the component (indexed, or forced).
     */
    private static Set<String> architectures(Repo<DebianRepoWorkContext> repo, String distribution, String component,
            String architecture) {
        Set<String> architectures = new TreeSet<>();
        // Matches "all" ignoring case; any other name becomes a set of just that name.
        if (!DebianConstants.ARCH_ALL.equalsIgnoreCase(architecture)) {
            architectures.add(architecture);
            return architectures;
        }
        // Forced architectures plus those already indexed for this component. "all" becomes a
        // place only if it is itself forced or already indexed.
        architectures.addAll(repo.getWorkContext().getForcedArchitectures());
        for (String[] place : indexedPlaces(repo, distribution)) {
            if (place[0].equals(component)) {
                architectures.add(place[1]);
            }
        }
        return architectures;
    }

    /**
     * The packages published at the place (its architecture, or "all").
     */
    private static Iterable<Artifact> published(Repo<DebianRepoWorkContext> repo, DebianPackagesContext place) {
        // Looks up artifacts by exact values of the three attributes whose names the work
        // context's provider gives.
        DebianArtifactAttributesProvider attributes = repo.getWorkContext().getArtifactAttributesProvider();
        Map<String, String> properties = new HashMap<>();
        properties.put(attributes.getDistributionAttributeName(), place.getDistribution());
        properties.put(attributes.getComponentAttributeName(), place.getComponent());
        // Matched against the place's own architecture, for example "amd64".
        properties.put(attributes.getArchitectureAttributeName(), place.getArchitecture());
        return repo.findArtifacts(properties);
    }
}
