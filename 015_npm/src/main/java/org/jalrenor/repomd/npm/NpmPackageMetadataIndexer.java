/*
 * Rebuilds an npm package's package-level metadata document in a repo from the version artifacts
 * that carry that package's name. It also keeps the dist-tag attributes on those artifacts
 * consistent with the document and with incoming index events. index switches the work context
 * into system mode, and indexAsSystem then does the work in order. It deletes per-version metadata
 * for delete events, loads any existing package document and collects one NpmMetadata per
 * artifact. It then reconciles dist-tags between the existing document, artifact attributes and
 * events, and writes the new document. The tag maps built in handleTagsAndWrite are shared across
 * the tag steps and are filled before write reads them.
 */
package org.jalrenor.repomd.npm;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.npm.model.NpmArtifact;
import org.jalrenor.repomd.npm.model.NpmArtifactWrapper;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.model.NpmPackageMetadata;
import org.jalrenor.repomd.npm.rest.handler.AbstractNpmRepoHandler;
import org.jalrenor.repomd.npm.util.NpmUtils;
import org.jalrenor.repomd.npm.util.NpmVersionTags;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NpmPackageMetadataIndexer implements RepoMetadataIndexer<NpmWorkContext, NpmIndexEvent> {

    private static final Logger log = LoggerFactory.getLogger(NpmPackageMetadataIndexer.class);
    /**
     * When true and a package document already exists, version entries from that document are
     * reused instead of being extracted again from each artifact, unless the artifact's SHA-1
     * differs from the stored shasum.
     */
    private final boolean useExistingMetadata;

    /**
     * Defaults to extracting metadata from every artifact.
     */
    public NpmPackageMetadataIndexer() {
        this(false);
    }

    public NpmPackageMetadataIndexer(boolean useExistingMetadata) {
        this.useExistingMetadata = useExistingMetadata;
    }

    /**
     * The finally block runs whether indexing succeeds, returns early or fails, so system mode is
     * cleared and the context's thread pool is shut down after each call; an exception from
     * indexing is logged with the package name, not rethrown.
     */
    @Override
    public void index(Repo<NpmWorkContext> repo, NpmIndexEvent... indexEvents) {
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } catch (Exception e) {
            log.error("Failed index {} ", repo.getWorkContext().packageName(), e);
        } finally {
            repo.getWorkContext().unsetSystem();
            repo.getWorkContext().shutdownThreadPool();
        }
    }

    private void indexAsSystem(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        // Deleting per-version metadata runs before the package-name check, so it happens even
        // when the context has no package name.
        removeDeletedPackagesCache(repo, indexEvents);
        String packageName = repo.getWorkContext().packageName();
        if (StringUtils.isBlank(packageName)) {
            log.warn("Could not find the package name on the context, skipping indexing.");
            return;
        }
        String packageMetadataPath = NpmUtils.getPackageMetadataPath(packageName);
        Artifact packageMetadata = repo.artifact(packageMetadataPath);
        // A null event array means indexing was not triggered by specific events; in that case an
        // existing package document is left untouched and only a missing one gets built.
        if (indexEvents == null && packageMetadata != null) {
            return;
        }
        // Artifacts are looked up by their npm.name attribute; when none remain, the package
        // document is deleted so it does not outlive the last version.
        Iterable<Artifact> artifacts = repo.findArtifacts(ImmutableMap.of("npm.name", packageName));
        if (artifacts == null || !artifacts.iterator().hasNext()) {
            if (repo.exists(packageMetadataPath)) {
                repo.delete(packageMetadataPath);
            }
            return;
        }
        NpmPackageMetadata npmPackageMetadata = null;
        // If reading fails, getNpmPackageMetadata returns null and the run continues as if no
        // document existed, so every artifact is extracted.
        if (repo.exists(packageMetadataPath)) {
            npmPackageMetadata = getNpmPackageMetadata(repo, packageMetadataPath);
        }

        // mds receives the metadata entries that processArtifacts collects, and the returned
        // wrappers pair each artifact with its version for the tag handling that follows.
        List<NpmMetadata> mds = Lists.newArrayList();
        NpmMetadataExtractor extractor = new NpmMetadataExtractor();
        List<NpmArtifactWrapper> npmArtifacts = processArtifacts(repo, artifacts, npmPackageMetadata, mds, extractor);
        handleTagsAndWrite(repo, indexEvents, packageMetadataPath, npmPackageMetadata, npmArtifacts, mds);
    }

    /**
     * A failure on one artifact is logged at debug and that artifact is left out of both mds and
     * the wrapper list, so one bad artifact does not stop indexing of the rest.
     */
    private List<NpmArtifactWrapper> processArtifacts(Repo<NpmWorkContext> repo, Iterable<Artifact> artifacts,
                                                      NpmPackageMetadata npmPackageMetadata, List<NpmMetadata> mds,
                                                      NpmMetadataExtractor extractor) {
        List<NpmArtifactWrapper> npmArtifacts = new ArrayList<>();
        log.debug("Starting to process artifacts");
        for (Artifact artifact : artifacts) {
            try {
                String version = null;
                NpmMetadata md = null;
                // Reuse path: the version comes from NpmArtifact when available, otherwise from
                // the npm.version attribute, and the matching entry in the existing versions map
                // is reused with its lastModified refreshed from the artifact.
                if (useExistingMetadata && npmPackageMetadata != null) {
                    if (artifact instanceof NpmArtifact) {
                        version = ((NpmArtifact) artifact).getPackageVersion();
                    }
                    if (StringUtils.isEmpty(version)) {
                        if (repo.getWorkContext().isLoadArtifactsVersions()) {
                            log.warn("Version was not set on artifact {}, loading from props", artifact.getName());
                        }
                        version = (String) repo.getAttribute(artifact.getPath(), "npm.version");
                    }
                    md = npmPackageMetadata.versions.map.get(version);
                    if (md != null) {
                        md.lastModified = artifact.getLastModified();
                        // A changed checksum means the artifact content was replaced under the
                        // same version, so md is cleared to force a fresh extraction below.
                        if (md.dist != null && !artifact.getSha1().equals(md.dist.shasum)) {
                            log.debug("Checksum for artifact {} was changed, metadata will be extracted",
                                    artifact.getName());
                            md = null;
                        }
                    }
                }
                if (md == null) {
                    md = extractor.extract(repo, artifact);
                }
                // The version is reset from the metadata, so the wrapper carries the version
                // declared in the metadata rather than the attribute value.
                version = md.version;
                // Entries that fail name/version validation are not added to mds, but the artifact
                // still gets a wrapper below.
                if (NpmUtils.isNameAndVersionValid(md)) {
                    mds.add(md);

                    // a version with a "v" prefix is also indexed under its cleaned version
                    if (md.version.startsWith("v")) {
                        // Example: md.version "v1.2.0" keeps its own entry and adds a second,
                        // separately extracted entry whose version is
                        // NpmUtils.cleanVersion("v1.2.0"); the wrapper then takes the cleaned
                        // version.
                        NpmMetadata newMd = extractor.extract(repo, artifact);
                        newMd.version = NpmUtils.cleanVersion(md.version);
                        version = newMd.version;
                        mds.add(newMd);

                    }
                }
                NpmArtifactWrapper npmArtifactWrapper = new NpmArtifactWrapper(artifact, version);
                npmArtifacts.add(npmArtifactWrapper);

            } catch (Exception e) {
                log.debug("Skipping single artifact due to error during npm package extraction: {} ", e.getMessage(), e);
            }
        }
        log.debug("Done processing artifacts");
        return npmArtifacts;
    }

    /**
     * This will handle all of the tag modifications recognized from the
     * npm_package.json\properties\artifacts and index events.
     */
    private void handleTagsAndWrite(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents, String packageMetadataPath, NpmPackageMetadata npmPackageMetadata, List<NpmArtifactWrapper> npmArtifacts, List<NpmMetadata> mds) {
        // A null event array is treated as empty so the loops below need no null checks.
        if (indexEvents == null) {
            indexEvents = new NpmIndexEvent[0];
        }
        // Maps each artifact path to that artifact's dist-tag attribute values, as supplied by the
        // work context.
        Map<String, NpmVersionTags> pathToTags = getArtifactsDistTags(repo, npmArtifacts);
        Map<String, String> indexEventTags = new HashMap<>();
        // Maps each tag that an event removed to that event's version.
        Map<String, String> detachedTags = collectDetachedTagsFromIndexEvents(indexEvents);
        handleDistTagProperties(repo, indexEvents, pathToTags, indexEventTags, detachedTags, npmPackageMetadata, npmArtifacts);
        // When no valid metadata was collected, nothing is written and any existing document stays
        // as it was.
        if (!mds.isEmpty()) {
            write(repo, packageMetadataPath, npmPackageMetadata, mds, indexEventTags, detachedTags, pathToTags, npmArtifacts);
        }
    }

    /**
     * For each Add event, each dist-tag on that artifact is mapped to its version; a later event
     * overwrites an earlier one for the same tag.
     */
    private Map<String, String> extractTagsFromIndexEvents(NpmIndexEvent[] indexEvents, Map<String, NpmVersionTags> pathToTags) {
        Map<String, String> indexEventTags = new HashMap<>();
        for (NpmIndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof NpmIndexEvent.Add) {
                //finding all tags from event dist-tags property
                indexEventTags.putAll(getIndexEventTags(pathToTags, indexEvent.getArtifact().getPath()));
            }
        }
        return indexEventTags;
    }

    /**
     * This method will handle cases where the [package.json] dist-tags don't match the dist-tag properties
     * on the version artifacts.
     */
    void validateAndCreateTagsIfNecessary(Repo<NpmWorkContext> repo, NpmPackageMetadata npmPackageMetadata, Map<String, String> detachedTags, Map<String, NpmVersionTags> pathToTags, List<NpmArtifactWrapper> npmArtifacts) {
        // Without an existing package document there is nothing to compare the attributes against.
        long start = System.currentTimeMillis();
        if (npmPackageMetadata == null) {
            return;
        }
        findVersionWithMissingTagsAndAddTags(repo, detachedTags, pathToTags, npmPackageMetadata, npmArtifacts);
        if (log.isTraceEnabled()) {
            log.trace("validated all tags:{} exist as props, time took:{} millis", Arrays.toString(npmPackageMetadata.distTags.getMap().keySet().toArray()), System.currentTimeMillis() - start);
        }
    }

    /**
     * This method will find tags that exists on package.json latest mapping but
     * does not exist on one the version properties and add them using the repo
     * addAttribute.
     */
    private void findVersionWithMissingTagsAndAddTags(Repo<NpmWorkContext> repo, Map<String, String> detachedTags, Map<String, NpmVersionTags> pathToTags, NpmPackageMetadata npmPackageMetadata, List<NpmArtifactWrapper> npmArtifacts) {
        // Inverts tag→version into version→tags, e.g. {latest: 2.0.0, next: 2.0.0, beta: 3.0.0-b}
        // becomes {2.0.0: [latest, next], 3.0.0-b: [beta]}.
        Map<String, Set<String>> packageJsonVersionToTags = convertToMultiValueMap(npmPackageMetadata.distTags.getMap());
        Map<String, NpmVersionTags> versionToVersionTags = buildNpmVersionTagMap(pathToTags);
        for (Map.Entry<String, Set<String>> entry : packageJsonVersionToTags.entrySet()) {
            String packageJsonVersion = entry.getKey();
            Set<String> packageJsonTags = new HashSet<>(entry.getValue());
            // Tags that an event removed are dropped so they are not written back onto an
            // artifact.
            packageJsonTags.removeAll(detachedTags.keySet());
            if (!versionToVersionTags.containsKey(packageJsonVersion)) {
                // versions without dist-tag properties that are mapped in the package.json dist-tags
                if (!packageJsonTags.isEmpty()) {
                    // Tags go onto the first artifact whose wrapper version equals the
                    // package.json version; if no artifact matches, nothing is added.
                    npmArtifacts
                            .stream().filter(npmArtifactWrapper -> StringUtils.equals(npmArtifactWrapper.getPackageVersion(), packageJsonVersion))
                            .findFirst()
                            .ifPresent(npmArtifact -> {
                                String path = npmArtifact.getArtifact().getPath();
                                repo.addAttribute(path, "npm.disttag", packageJsonTags.toArray());
                            });
                }
                continue;
            }
            NpmVersionTags versionTag = versionToVersionTags.get(packageJsonVersion);
            // Tags are added only when the artifact lacks some of them; tagsToAdd is the set held
            // in packageJsonVersionToTags itself, so removeAll also changes that call-local map
            // entry.
            if (!versionTag.getTags().containsAll(packageJsonVersionToTags.get(versionTag.getNpmVersion()))) {
                Set<String> tagsToAdd = packageJsonVersionToTags.get(versionTag.getNpmVersion());
                tagsToAdd.removeAll(detachedTags.keySet());
                if (!tagsToAdd.isEmpty()) {
                    repo.addAttribute(versionTag.getPath(), "npm.disttag", tagsToAdd.toArray());
                }
            }
        }
    }

    private Map<String, NpmVersionTags> buildNpmVersionTagMap(Map<String, NpmVersionTags> pathToTags) {
        Map<String, NpmVersionTags> versionToVersionTags = new HashMap<>();
        try {
            // Collectors.toMap throws IllegalStateException when two paths report the same
            // version; the error is logged and an empty map is returned, so every version is then
            // treated as having no tag attributes.
            versionToVersionTags = pathToTags.entrySet().stream().collect(Collectors.toMap(entry -> entry.getValue().getNpmVersion(), Map.Entry::getValue));
        } catch (IllegalStateException e) {
            log.error("Error occurred when indexing, versions found:{}, " + "Please verify all versions have the same version in the package.json file",
                    Joiner.on(",").withKeyValueSeparator("=").join(pathToTags));
        }
        return versionToVersionTags;
    }

    private NpmPackageMetadata getNpmPackageMetadata(Repo<NpmWorkContext> repo, String packageMetadataPath) {
        long start = System.currentTimeMillis();
        NpmPackageMetadata npmPackageMetadata = null;
        // The stream is closed by try-with-resources; an IOException is logged and null is
        // returned.
        try (InputStream stream = repo.read(packageMetadataPath)) {
            npmPackageMetadata = AbstractNpmRepoHandler.npmMapper.readValue(stream, NpmPackageMetadata.class);
        } catch (IOException e) {
            log.error("Error during reading npm metadata:{} due to: {} ", packageMetadataPath, e.getMessage(), e);
        }
        log.debug("Reading existing package metadata took: {} millis", System.currentTimeMillis() - start);
        return npmPackageMetadata;
    }

    /**
     * Values of the input become keys, and tags pointing at the same version are grouped into one
     * set.
     */
    private Map<String, Set<String>> convertToMultiValueMap(Map<String, String> currentDistTagMap) {
        Map<String, Set<String>> result = new HashMap<>();
        for (Map.Entry<String, String> entry : currentDistTagMap.entrySet()) {
            String tag = entry.getKey();
            String version = entry.getValue();
            result.putIfAbsent(version, new HashSet<>());
            result.get(version).add(tag);
        }
        return result;
    }

    /**
     * Order: missing tags are added first, then Add events strip their tags from other versions,
     * and finally the tags of added artifacts are collected into indexEventTags.
     */
    private void handleDistTagProperties(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents, Map<String, NpmVersionTags> pathToTags, Map<String, String> indexEventTags, Map<String, String> detachedTags, NpmPackageMetadata npmPackageMetadata, List<NpmArtifactWrapper> npmArtifacts) {
        // add missing tags
        validateAndCreateTagsIfNecessary(repo, npmPackageMetadata, detachedTags, pathToTags, npmArtifacts);

        // remove the tags of added artifacts from other versions
        if (!pathToTags.isEmpty()) {
            handleAddEvents(repo, indexEvents, pathToTags);
        }

        // find all new tags
        indexEventTags.putAll(extractTagsFromIndexEvents(indexEvents, pathToTags));
    }

    /**
     * This method will remove the same tag that was in the "add" index event from any other version that has them.
     */
    private void handleAddEvents(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents, Map<String, NpmVersionTags> pathToTags) {
        long start = System.currentTimeMillis();
        for (NpmIndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof NpmIndexEvent.Add) {
                String addEvenPath = indexEvent.getArtifact().getPath();
                removeIdenticalTagsFromOtherVersion(repo, addEvenPath, pathToTags);
            }
        }
        log.trace("removed identical tags from other versions took:{} millis", System.currentTimeMillis() - start);
    }

    /**
     * Example: a path whose tags are [latest, beta] at version 1.4.0 gives {latest: 1.4.0, beta:
     * 1.4.0}; an unknown path gives an empty map.
     */
    private Map<String, String> getIndexEventTags(Map<String, NpmVersionTags> pathToTags, String addEventNodePath) {
        Map<String, String> indexEventsDistTagProperties = new HashMap<>();
        NpmVersionTags npmVersionTags = pathToTags.get(addEventNodePath);
        if (npmVersionTags != null) {
            npmVersionTags.getTags().forEach(distTag -> indexEventsDistTagProperties.put(distTag, npmVersionTags.getNpmVersion()));
        }
        return indexEventsDistTagProperties;
    }

    /**
     * Every event type is read here, not only deletes; when two events remove the same tag, the
     * later event's version wins.
     */
    private Map<String, String> collectDetachedTagsFromIndexEvents(NpmIndexEvent[] indexEvents) {
        Map<String, String> detachedDistTags = new HashMap<>();
        for (NpmIndexEvent indexEvent : indexEvents) {
            for (String deletedDistTagsProperty : indexEvent.getDeletedDistTagsProperties()) {
                detachedDistTags.put(deletedDistTagsProperty, indexEvent.getVersion());
            }
        }
        return detachedDistTags;
    }

    /**
     * If an update of artifacts in specific version path has same dist-tags from another version they will be removed
     */
    private void removeIdenticalTagsFromOtherVersion(Repo<NpmWorkContext> repo, String nodeEventPath, Map<String, NpmVersionTags> pathToTags) {
        // If any tag is shared, the event's whole tag set is removed from the other artifact, e.g.
        // event tags [latest, beta] and other tags [latest] lead to removing both latest and beta
        // there.
        NpmVersionTags eventNpmVersionTags = pathToTags.get(nodeEventPath);
        if (eventNpmVersionTags != null) {
            Set<String> eventTags = eventNpmVersionTags.getTags();
            for (Map.Entry<String, NpmVersionTags> entry : pathToTags.entrySet()) {
                //skip current event artifact
                if (entry.getKey().equals(nodeEventPath)) {
                    continue;
                }
                Set<String> otherVersionTags = entry.getValue().getTags();
                if (eventTags.stream().anyMatch(otherVersionTags::contains)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Found same tags:{} as in uploaded file:{}, removing tags from:{}", Arrays.toString(eventTags.toArray()), nodeEventPath, entry.getKey());
                    }
                    repo.removeAttribute(entry.getKey(), "npm.disttag", eventTags.toArray());
                }
            }
        }
    }

    private Map<String, NpmVersionTags> getArtifactsDistTags(Repo<NpmWorkContext> repo, List<NpmArtifactWrapper> npmArtifacts) {
        return repo.getWorkContext().getDistTagPropFromArtifact(npmArtifacts);
    }

    /**
     * Only Delete events are handled; each one removes the metadata file for its name and version
     * if that file exists.
     */
    private void removeDeletedPackagesCache(Repo<NpmWorkContext> repo, NpmIndexEvent[] indexEvents) {
        if (indexEvents == null) {
            // this index operation done not by a specific event
            return;
        }
        for (NpmIndexEvent indexEvent : indexEvents) {
            if (indexEvent instanceof NpmIndexEvent.Delete) {
                String path = indexEvent.getArtifact().getPath();
                String packageName = indexEvent.getName();
                String packageVersion = indexEvent.getVersion();
                // A delete event without name or version is skipped; later events in the array are
                // still handled.
                if (StringUtils.isBlank(packageName) || StringUtils.isBlank(packageVersion)) {
                    log.debug("Unable to find npm.name and npm.version properties on '{}'", path);
                    continue;
                }
                String versionMetadataPath = NpmUtils.getVersionMetadataPath(packageName, packageVersion);
                if (repo.exists(versionMetadataPath)) {
                    repo.delete(versionMetadataPath);
                }
            }
        }
    }

    private void write(Repo<NpmWorkContext> repo, String packageMetadataPath, NpmPackageMetadata npmPackageMetadata,
                       List<NpmMetadata> metadata, Map<String, String> tags, Map<String, String> detachedTags, Map<String, NpmVersionTags> pathToTags, List<NpmArtifactWrapper> npmArtifacts) {
        log.info("Preparing to write npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
        // The document is produced by a PackageMetadataStream and consumed by repo.write; on
        // IOException the method logs and returns without setting npm.modified.
        try (InputStream input = new PackageMetadataStream(repo, npmPackageMetadata, metadata, tags,
                pathToTags, npmArtifacts, detachedTags)) {
            repo.write(packageMetadataPath, input);
        } catch (IOException e) {
            log.error("Failed to write Npm package metadata on repo: {}, path:{} due to:{}", repo.getId(), packageMetadataPath, e);
            return;
        }
        // npm.modified takes the lastModified of the entry that NpmUtils.getLastModified picks
        // from the collected metadata.
        repo.setAttribute(packageMetadataPath, "npm.modified", NpmUtils.getLastModified(metadata).lastModified);
        log.info("Finished writing npm package metadata for repo '{}' on path '{}'", repo.getId(), packageMetadataPath);
    }
}
