/*
 * Static helpers for Debian repositories that share one path model,
 * repo/dists/distribution/component/architecture, with file paths folded to their folder first.
 * From that model they locate the Release, InRelease and Release.gpg files for any path, read the
 * distribution, component or architecture from a Packages file path, and build Packages paths.
 * They also turn raw calculation events into index events. Duplicate FORCED events are dropped and
 * full-architecture (ALL) events are split from incremental ones, an incremental event becoming a
 * full one when its Packages file is absent. Smaller helpers build remote info requests, drain
 * streams and log event batches.
 */
package org.talleto.addon.debian;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.addon.debian.index.DebianIndexEventType;
import org.talleto.addon.debian.repo.DebianAdapter;
import org.talleto.addon.debian.repo.DebianArtifactoryArtifact;
import org.talleto.addon.dpkgcommon.DpkgCalculationEvent;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.util.CollectionUtils;
import org.talleto.util.RepoPathUtils;
import org.jalrenor.repomd.debian.event.DebianIndexEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for Debian handling
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class DebianUtils {

    private static final Logger log = LoggerFactory.getLogger(DebianUtils.class);

    /**
     * @return true if a repository configured to have Debian repository layout
     */
    public static boolean isEnableDebianSupport(RepoDescriptor descriptor) {
        // A null descriptor yields false without touching its type.
        return descriptor != null && descriptor.getType().equals(RepoType.Debian);
    }

    /**
     * @return true if a repository configured to have Debian repository layout and that support automatic metadata
     * calculation, i.e. the repo is not Debian trivial
     */
    public static boolean isRepoAutomaticLayout(LocalRepoDescriptor descriptor) {
        // The short-circuit checks the trivial-layout flag only for descriptors already known to
        // be Debian; null gives false.
        return isEnableDebianSupport(descriptor) && !descriptor.isDebianTrivialLayout();
    }

    /**
     * Check if the destination repo path is under the distribution, component or architecture layer
     */
    private static boolean isAutomaticLayer(RepoPath repoPath) {
        // Folding a file to its folder lets a .deb inside binary-amd64 count as the architecture
        // layer, like the folder itself.
        repoPath = getFolder(repoPath);
        // True for the dists folder itself or any folder one, two or three levels below it, e.g.
        // dists, dists/focal, dists/focal/main and dists/focal/main/binary-i386; pool/f/foo gives
        // false.
        return isDists(repoPath) ||
                // this is trying to find Distribution
                isDistributionLayer(repoPath) ||
                // this is trying to find Component
                isComponentLayer(repoPath) ||
                // this is trying to find Architecture
                isArchitectureLayer(repoPath);
    }

    private static boolean isDists(@Nullable RepoPath sourcePath) {
        sourcePath = getFolder(sourcePath);
        // Compares only the last segment, so ubuntu/dists and dists both match, while dists/focal
        // does not.
        return sourcePath != null && dists().equals(sourcePath.getName());
    }

    /**
     * @return false if sourcePath is null
     * Return true if sourcePath is under the 3rd ancestor is dists
     * Ex: <br> ubuntu/dists/focal/main/binary-i386  <br>contains dists as third ancestor
     */
    private static boolean isArchitectureLayer(@Nullable RepoPath sourcePath) {
        if (sourcePath == null) {
            return false;
        }
        sourcePath = getFolder(sourcePath);
        // For dists/focal/main/binary-i386 the ancestors are main (1), focal (2) and dists (3), so
        // the match needs dists exactly three levels up; a null ancestor for shallow paths gives
        // false.
        RepoPath path = RepoPathUtils.getAncestor(sourcePath, 3);
        return path != null && dists().equals(path.getName());
    }

    /**
     * @return false if sourcePath is null
     * Return true if sourcePath is under the 1st ancestor is dists
     * Ex: <br> ubuntu/dists/focal  <b>contains `dists`</b> as first ancestor
     */
    private static boolean isDistributionLayer(@Nullable RepoPath sourcePath) {
        if (sourcePath == null) {
            return false;
        }
        sourcePath = getFolder(sourcePath);
        // For dists/focal the first ancestor is dists, so every direct child of the dists folder
        // is a distribution.
        RepoPath path = RepoPathUtils.getAncestor(sourcePath, 1);
        return path != null && dists().equals(path.getName());

    }

    /**
     * @return false if sourcePath is null
     * Return true if sourcePath is under the second ancestor is dists
     * Ex: <br> ubuntu/dists/focal/main  <br>contains dists as second ancestor
     */
    private static boolean isComponentLayer(@Nullable RepoPath sourcePath) {
        if (sourcePath == null) {
            return false;
        }
        sourcePath = getFolder(sourcePath);
        // For dists/focal/main, ancestor 2 is dists.
        RepoPath path = RepoPathUtils.getAncestor(sourcePath, 2);
        return path != null && dists().equals(path.getName());
    }

    /**
     * Dists folder name for Debian, default is "dists"
     * Can be changed with {@link ConstantValues#debianDistributionPath}
     */
    public static String dists() {
        // Read on every call, so a changed setting is picked up at once; the case-insensitive
        // comparison only decides whether to log, and the value is returned unchanged.
        String debDists = ConstantValues.debianDistributionPath.getString();
        if (!debDists.equalsIgnoreCase("dists")) {
            log.debug("Non-default Debian dists path specified: {}", debDists);
        }
        return debDists;
    }

    public static RepoPath resolveReleaseIndexPath(RepoPath repoPath) {
        // Inside the dists tree the Release file sits in the distribution folder, e.g.
        // dists/focal/main/binary-amd64/x.deb gives dists/focal/Release in the same repo key.
        if (isAutomaticLayer(repoPath)) {
            String archiveRepoPath = getDistributionName(repoPath);
            if (archiveRepoPath != null) {
                return InternalRepoPathFactory.create(repoPath.getRepoKey(),
                        dists() + "/" + archiveRepoPath + "/" + "Release", false);
            }
            // Reached for the dists folder itself, which matches the automatic layer but has no
            // distribution name.
            return null;
        }
        // Outside the dists tree, e.g. pool/f/foo.deb, the flat layout keeps Release at the
        // repository root; a null path returns null here, since every layer check is false for
        // null.
        if (repoPath != null) {
            return InternalRepoPathFactory.create(repoPath.getRepoKey(),
                    "/" + "Release", false);
        }
        return null;
    }

    /**
     * Same resolution as resolveReleaseIndexPath but for the detached signature:
     * dists/<distribution>/Release.gpg inside the tree, /Release.gpg at the root otherwise, null
     * for the dists folder or a null path.
     */
    public static RepoPath resolveSigningFilePath(RepoPath repoPath) {
        if (isAutomaticLayer(repoPath)) {
            String archiveRepoPath = getDistributionName(repoPath);
            if (archiveRepoPath != null) {
                return InternalRepoPathFactory.create(repoPath.getRepoKey(),
                        dists() + "/" + archiveRepoPath + "/" + "Release.gpg", false);
            }
            return null;
        }
        if (repoPath != null) {
            return InternalRepoPathFactory.create(repoPath.getRepoKey(),
                    "/" + "Release.gpg", false);
        }
        return null;
    }

    /**
     * Same resolution for the inline-signed InRelease file: dists/<distribution>/InRelease inside
     * the tree, /InRelease at the root otherwise.
     */
    public static RepoPath resolveInReleaseIndexPath(RepoPath repoPath) {
        if (isAutomaticLayer(repoPath)) {
            String archiveRepoPath = getDistributionName(repoPath);
            if (archiveRepoPath != null) {
                return InternalRepoPathFactory.create(repoPath.getRepoKey(),
                        dists() + "/" + archiveRepoPath + "/" + "InRelease", false);
            }
            return null;
        }
        if (repoPath != null) {
            return InternalRepoPathFactory.create(repoPath.getRepoKey(),
                    "/" + "InRelease", false);
        }
        return null;
    }

    public static Set<String> getForcedArchitectures() {
        String forced = ConstantValues.debianDefaultArchitectures.getString();
        // Splits the comma-separated setting and trims each entry, so "amd64, i386,amd64" gives
        // {amd64, i386}; a null setting gives an empty set.
        return Stream.of(forced != null ? forced.split(",") : new String[0])
                .map(String::trim)
                .collect(Collectors.toSet());
    }

    static String getAnyEventPassphrase(Collection<DebianCalculationEvent> calcEvents) {
        // Only ALL events are searched, and the first non-blank passphrase in the collection's
        // iteration order wins; null when none has one.
        return calcEvents.stream()
                .filter(event -> DebianIndexEventType.ALL.equals(event.getEventType()))
                .map(DpkgCalculationEvent::getPassphrase)
                .filter(StringUtils::isNotBlank)
                .findFirst().orElse(null);
    }

    /**
     * Fills both output sets: archEvents gets one full event per coordinate that had an ALL event,
     * and incrementalEvents gets the incremental events whose coordinates already hold a Packages
     * file. Incremental events for a coordinate that has an ALL event are dropped, since the full
     * event covers them. Those whose Packages file is absent move to archEvents instead.
     */
    static void createIndexEventsFromCalcEvents(DebianAdapter repo, Collection<DebianCalculationEvent> calcEvents,
            Set<DebianIndexEvent> incrementalEvents, Set<DebianIndexEvent> archEvents) {

        Set<DebianCalculationEvent> filteredCalcEvents = filterCalcEvents(calcEvents);
        Set<DebianIndexEvent> tempIncrementalEvents = Sets.newHashSet();
        Map<String, DebianIndexEvent> archEventsMap = Maps.newHashMap();

        indexEventByType(filteredCalcEvents, tempIncrementalEvents, archEventsMap);
        // The map keeps one ALL event per coordinate key, so several ALL events for
        // focal/main/amd64 become one.
        archEvents.addAll(archEventsMap.values());

        tempIncrementalEvents.stream()
                .filter(event -> !archEventsMap.containsKey(coordinates(event)))
                .forEach(event -> {
                    if (coordinateExists(repo, event)) {
                        incrementalEvents.add(event);
                    } else {
                        // Rebuilt without its artifact but with the same event type and
                        // coordinates, then queued with the full events.
                        archEvents.add(new DebianIndexEvent(null, event.getEventType(),
                                event.getDistribution(), event.getComponent(),
                                event.getArchitecture()));
                    }

                });
    }

    private static Set<DebianCalculationEvent> filterCalcEvents(Collection<DebianCalculationEvent>
            calcEvents) {
        // Groups events by coordinate; a group of one is kept as is.
        Set<DebianCalculationEvent> filteredCalcEvents = Sets.newHashSet();
        // group (bulk) events by their coordinates to avoid multiple work items for the same coordinate
        calcEvents.stream()
                .collect(Collectors.groupingBy(DebianCalculationEvent::coordinates))
                .forEach((key, value) -> {

                    // In a larger group FORCED events give way to real ones, e.g. {ADD, FORCED}
                    // becomes {ADD}, while {FORCED, FORCED} keeps a single FORCED so the
                    // coordinate still gets calculated.
                    if (value.size() > 1) {
                        DebianCalculationEvent forcedEvent = value.stream()
                                .filter(event -> DebianIndexEventType.FORCED.equals(
                                        event.getEventType()))
                                .findAny()
                                .orElse(null);
                        value.removeIf(event -> DebianIndexEventType.FORCED.equals(
                                event.getEventType()));
                        if (value.isEmpty() && forcedEvent != null) {
                            value.add(forcedEvent);
                        }
                    }
                    // Adding to a set also collapses events that are equal to each other.
                    filteredCalcEvents.addAll(value);
                });

        return filteredCalcEvents;
    }

    private static void indexEventByType(Collection<DebianCalculationEvent> calcEvents,
            Set<DebianIndexEvent> incrementalEvents, Map<String, DebianIndexEvent> archEvents) {

        // ADD, DELETE and OVERRIDE carry the artifact wrapped with its calculation event. FORCED
        // becomes an ADD with no artifact, ALL goes to the map keyed by coordinates, where a later
        // ALL for the same key replaces the earlier one, and any other type is logged and dropped.
        calcEvents.forEach(calcEvent -> {
            String distribution = calcEvent.getDistribution();
            String component = calcEvent.getComponent();
            String architecture = calcEvent.getArchitecture();

            FileInfo artifact = calcEvent.getArtifact();
            switch (calcEvent.getEventType()) {
                case ADD:
                    incrementalEvents.add(
                            DebianIndexEvent.ADD(new DebianArtifactoryArtifact(artifact, calcEvent),
                                    distribution, component, architecture));
                    break;
                case DELETE:
                    incrementalEvents.add(
                            DebianIndexEvent.DELETE(new DebianArtifactoryArtifact(artifact, calcEvent),
                                    distribution, component, architecture));
                    break;
                case OVERRIDE:
                    incrementalEvents.add(
                            DebianIndexEvent.OVERRIDE(new DebianArtifactoryArtifact(artifact, calcEvent),
                                    distribution, component, architecture));
                    break;
                case FORCED:
                    incrementalEvents.add(DebianIndexEvent.ADD(null, distribution, component, architecture));
                    break;
                case ALL:
                    DebianIndexEvent allEvent = DebianIndexEvent.ALL(distribution, component, architecture);
                    archEvents.put(calcEvent.coordinates(), allEvent);
                    break;
                default:
                    log.warn("Unexpected Debian calculation event: {}", calcEvent);
                    break;
            }
        });
    }

    private static String coordinates(DebianIndexEvent event) {
        // Joins the three parts with slashes, e.g. focal/main/amd64; a null part appears as
        // "null".
        return event.getDistribution() + "/" + event.getComponent() + "/" +
                event.getArchitecture();
    }

    private static boolean coordinateExists(DebianAdapter repo, DebianIndexEvent event) {
        // Builds the architecture folder path with the library's own DebianUtils and asks the
        // adapter whether a Packages file exists there.
        return repo.exists(org.jalrenor.repomd.debian.util.DebianUtils.getArchitecturePath(event)
                + "/" + "Packages");
    }

    /**
     * @param sourceRepoPath A source repo path
     * @return The distribution name, e.g. focal for ubuntu/dists/focal
     */
    @Nullable
    public static String getDistributionName(@Nullable RepoPath sourceRepoPath) {
        if (sourceRepoPath == null) {
            return null;
        }
        sourceRepoPath = getFolder(sourceRepoPath);
        // Checked deepest first, so a path that matches more than one layer takes the architecture
        // reading: dists/focal/main/binary-i386 gives focal from two levels up, dists/focal/main
        // gives focal from one level up, dists/focal gives focal itself.
        if (isArchitectureLayer(sourceRepoPath)) {
            RepoPath parent = sourceRepoPath.getParent().getParent();
            return parent.getName();
        }
        if (isComponentLayer(sourceRepoPath)) {
            RepoPath parent = sourceRepoPath.getParent();
            return parent.getName();
        }
        if (isDistributionLayer(sourceRepoPath)) {
            return sourceRepoPath.getName();
        }
        // Any other path, including the dists folder or a null result from folding, ends here with
        // null.
        log.debug("Can't resolve Distribution path, the source path {} doesn't represent a valid debian architecture",
                sourceRepoPath);
        return null;
    }


    /**
     * Get virtual debian default architectures from descriptor
     */
    static Set<String> getDebianDefaultArchitectures(VirtualRepo virtualRepo) {
        // Splits the virtual repo's comma-separated setting without trimming, so "amd64, i386"
        // gives "amd64" and " i386"; null or empty gives an empty mutable set.
        String debianDefaultArchitectures =
                virtualRepo.getDescriptor().getDebianDefaultArchitectures();
        if (StringUtils.isNotEmpty(debianDefaultArchitectures)) {
            return new HashSet<>(Arrays.asList(debianDefaultArchitectures.split(",")));
        }
        return new HashSet<>();
    }

    /**
     * Get source folder is the source RepoPath is a File, permits to calculate ancestor from folder not only in file is
     * given.
     *
     * @param repoPath A source repo path
     * @return the source RepoPath or the source parent if it is a file
     */
    private static RepoPath getFolder(@Nullable RepoPath repoPath) {
        // Only files are replaced by their parent; folders and null pass through unchanged.
        if (repoPath != null && repoPath.isFile()) {
            repoPath = repoPath.getParent();
        }
        return repoPath;
    }

    public static String getRelativePathToArch(RepoPath repoPathToPackagesFile) {
        // For dists/focal/main/binary-amd64/Packages this returns dists/focal/main/binary-amd64; a
        // path with no parent throws InvalidPathException.
        RepoPath repoPathToArchFolder = repoPathToPackagesFile.getParent();
        if (repoPathToArchFolder == null) {
            throw new InvalidPathException(repoPathToPackagesFile.getPath(),
                    "Couldn't extract architecture path from:" + repoPathToPackagesFile);
        }
        return repoPathToArchFolder.getPath();
    }

    public static String getComponentFromPackagesRepoPath(RepoPath packagesFileRepoPath) {
        // The component is the grandparent of the Packages file, e.g. main for
        // dists/focal/main/binary-amd64/Packages; a missing parent or grandparent throws
        // InvalidPathException naming which level was absent.
        RepoPath archRepoPath = packagesFileRepoPath.getParent();
        String errorMsg = ", Packages file need to be under dists/distribution/component path";
        if (archRepoPath == null) {
            throw new InvalidPathException(packagesFileRepoPath.getPath(),
                    "Couldn't extract architecture from:" + packagesFileRepoPath + errorMsg);
        }
        RepoPath compRepoPath = archRepoPath.getParent();
        if (compRepoPath == null) {
            throw new InvalidPathException(packagesFileRepoPath.getPath(),
                    "Couldn't extract component from:" + packagesFileRepoPath + errorMsg);
        }
        return compRepoPath.getName();
    }

    static String getArchFromPackagesFileRepoPath(RepoPath packagesFileRepoPath) {
        // The architecture is the Packages file's folder name, e.g. binary-amd64; a missing parent
        // throws InvalidPathException.
        RepoPath archRepoPath = packagesFileRepoPath.getParent();
        if (archRepoPath == null) {
            throw new InvalidPathException(packagesFileRepoPath.getPath(),
                    "Couldn't extract architecture from:" + packagesFileRepoPath
                            + ", Packages file need to be under dists/distribution/component path");
        }
        return archRepoPath.getName();
    }

    static RepoPath buildPackagesFileRepoPath(String repoKey, String distribution,
            String component, String architecture, String extension) {
        // Uses the literal folder name dists, not the value from dists(), and appends the
        // extension when one is given. For example ("deb", "focal", "main", "binary-amd64", ".gz")
        // gives dists/focal/main/binary-amd64/Packages.gz, and a null extension gives
        // .../Packages.
        return RepoPathFactory.create(repoKey,
                Joiner.on("/").join("dists", distribution, component, architecture,
                        "Packages" + (extension == null ? "" : extension))
        );
    }

    static RepoResource getRemoteRepoResource(RemoteRepo remoteRepo, RepoPath artifactRepoPath) {
        // Asks the remote repo for resource info through an internal request built for the
        // artifact path.
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(artifactRepoPath);
        return remoteRepo.getInfo(downloadRequestContext);
    }

    static DownloadRequestContext getDownloadRequestContext(RepoPath repoPath) {
        // The request comes from createInternalRequestDisableRedirect and is wrapped in a
        // DownloadRequestContext for the remote call.
        InternalArtifactoryRequest internalArtifactoryRequest =
                InternalRequestFactory.createInternalRequestDisableRedirect(repoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    static void consumeInputStream(InputStream inputStream) throws IOException {
        // Reads and discards the stream in 1 KB chunks until read returns -1; the stream is not
        // closed here, so the caller keeps ownership of it.
        byte[] data = new byte[1024];
        int bytesRead = inputStream.read(data);
        while (bytesRead != -1) {
            bytesRead = inputStream.read(data);
        }
    }

    static void logEventExecutionInIndexer(
            Collection<DebianCalculationEvent> calcEvents, DebianAdapter repo
    ) {
        // Messages are written through log.info but only when debug, or trace for the full event
        // list, is enabled. The distribution shown is taken from the first event only, and is left
        // empty for an empty or null collection.
        if (log.isDebugEnabled()) {
            String dbgLog = "Sending all index events for repo: '{}'";
            String dist = "";
            if (CollectionUtils.notNullOrEmpty(calcEvents)) {
                dist = calcEvents.iterator().next().getDistribution();
                dbgLog += ", distribution: '{}'";
            }
            log.info(dbgLog + " to indexer", repo.getId(), dist);
        }
        if (log.isTraceEnabled()) {
            log.info("events: {}", Arrays.toString(calcEvents.toArray()));
        }
    }
}
