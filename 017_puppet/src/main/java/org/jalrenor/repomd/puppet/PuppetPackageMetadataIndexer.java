/*
 * Rebuilds the releases index file of one puppet module from every artifact of that module in the
 * repository. index puts the work context in system mode, takes the module name from that context
 * and looks up all artifacts whose puppet.name attribute matches. Each artifact is parsed by
 * PuppetMetadataExtractor, overlaid with validated endorsement, supported and module-group
 * attribute values, and converted to an IndexedRelease. The releases are sorted newest first and
 * written as JSON to the module's index path. When no artifact is found or none converts, the
 * index file is deleted instead.
 */
package org.jalrenor.repomd.puppet;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.puppet.common.ArtifactAttributesProvider;
import org.jalrenor.repomd.puppet.model.IndexedRelease;
import org.jalrenor.repomd.puppet.model.MetadataToRelease;
import org.jalrenor.repomd.puppet.model.ModuleMetadata;
import org.jalrenor.repomd.puppet.model.ReleaseIndex;
import org.jalrenor.repomd.puppet.util.PuppetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PuppetPackageMetadataIndexer implements RepoMetadataIndexer<PuppetWorkContext, IndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(PuppetPackageMetadataIndexer.class);

    @Override
    public void index(Repo<PuppetWorkContext> repo, IndexEvent[] indexEvents) {
        // The events passed in are not used: the module to index comes only from the work context,
        // which must carry the package name before index is called.
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    /**
     * Writes the releases index of the module named on the work context, or removes it when no artifacts of
     * that module are left.
     *
     * @param repo the puppet repository to be indexed.
     */
    private void indexAsSystem(Repo<PuppetWorkContext> repo) {
        String moduleName = repo.getWorkContext().getPackageName();
        // A null, empty or whitespace-only name stops here without touching any index.
        if (StringUtils.isBlank(moduleName)) {
            log.warn("Could not find the package name on the context, skipping indexing.");
            return;
        }

        Iterable<Artifact> artifacts = repo.findArtifacts(ImmutableMap.of("puppet.name", moduleName));
        // A null result is treated the same as an empty one, so a leftover index for the module is
        // removed.
        if (artifacts != null && artifacts.iterator().hasNext()) {
            try {
                writeToReleases(repo, artifacts, moduleName);
            } catch (IOException e) {
                // The stack trace goes only to the debug log. The wrapped RuntimeException still
                // aborts indexing for this module.
                log.error("Failed to write release index for module '{}': {}", moduleName, e.getMessage());
                log.debug("Failed to write release index for module '{}'.", moduleName, e);
                throw new RuntimeException("Failed to write release index for module: " + moduleName, e);
            }
        } else {
            String releasesIndexPath = PuppetUtils.getReleasesIndexPath(moduleName);
            if (repo.exists(releasesIndexPath)) {
                repo.delete(releasesIndexPath);
                log.info("removing index for module '{}'", moduleName);
            }
        }
    }

    /**
     * Aggregate artifact metadata for each puppet module and write it to the module's releases index.
     *
     * @param repo     the puppet repository to be indexed.
     * @param artifacts puppet modules/tarballs
     * @param moduleName   puppet module name for all artifacts.
     */
    private void writeToReleases(Repo<PuppetWorkContext> repo, Iterable<Artifact> artifacts, String moduleName) throws IOException {
        log.debug("Starting to write releases index for module '{}'", moduleName);
        String releaseIndexPath = PuppetUtils.getReleasesIndexPath(moduleName);
        ReleaseIndex releaseIndex = new ReleaseIndex();
        List<IndexedRelease> releases = new ArrayList<>();
        PuppetWorkContext context = repo.getWorkContext();
        ArtifactAttributesProvider provider = context.getArtifactAttributesProvider();
        MetadataToRelease metadataToReleases = new MetadataToRelease();
        // A single extractor and the two valid-value sets are built once and reused for every
        // artifact of the module.
        PuppetMetadataExtractor extractor = new PuppetMetadataExtractor();
        Set<String> validEndorsements = getValidEndorsements(repo);
        Set<String> validModuleGroups = getValidModuleGroups(repo);

        for (Artifact artifact : artifacts) {
            IndexedRelease release = null;
            try {
                // extract may write the default puppet.* attributes on the artifact's path.
                // Because it runs first, the attribute reads on the next lines can see those
                // defaults even on the first indexing of a new artifact.
                ModuleMetadata md = extractor.extract(repo, artifact);
                md.setEndorsement(getEndorsement(repo, artifact, validEndorsements));
                md.setSupported(getSupported(repo, artifact));
                md.setModuleGroup(getModuleGroup(repo, artifact, validModuleGroups));
                release = metadataToReleases.convert(md, provider, artifact);
            } catch (Exception e) {
                log.debug("Skipping due to error during puppet metadata extraction from artifact '{}'", artifact.getPath(), e);
                log.error("Skipping due to error during puppet metadata extraction from artifact '{}': " + e.getMessage(), artifact.getPath());
            }

            if (release != null) {
                releases.add(release);
            }
        }

        // If every artifact failed, the old index is removed rather than left listing releases
        // that could not be read.
        if (releases.isEmpty()) {
            log.warn("All artifacts were ignored, no releases to write to the index of module '{}', deleting the existing index file.",
                    moduleName);
            repo.delete(releaseIndexPath);
            return;
        }

        // Sort so that the latest version comes first
        releases.sort((r1,r2)->-r1.compareTo(r2));
        // The sort above negates compareTo, so index 0 holds the greatest release, and its version
        // becomes latestVersion.
        String latestVersion = releases.get(0).getVersion();
        releaseIndex.setLatestVersion(latestVersion);
        releaseIndex.setReleases(releases);
        releaseIndex.setModuleName(moduleName);

        ObjectMapper objectMapper = new ObjectMapper();
        // The whole index is serialized in memory and written in one call to the module's releases
        // path.
        byte[] bytes = objectMapper.writeValueAsBytes(releaseIndex);
        log.debug("Preparing to write puppet releases index for repo '{}' on module '{}' ", repo.getId(), moduleName);
        repo.write(releaseIndexPath, new ByteArrayInputStream(bytes));
        log.info("Finished writing puppet releases index for repo '{}' on module '{}' ", repo.getId(), moduleName);
    }

    private Boolean getSupported(Repo<PuppetWorkContext> repo, Artifact artifact) {
        Boolean supported = null;
        try {
            // Boolean.valueOf(String) yields true only for 'true' in any letter case, and false
            // for null or anything else. For example, 'TRUE' gives true and 'yes' gives false. A
            // non-String attribute value throws ClassCastException, which is logged and also ends
            // in false.
            supported = Boolean.valueOf((String) repo.getAttribute(artifact.getPath(), "puppet.supported"));
        } catch (Exception e) {
            log.warn("Invalid value found for puppet.supported attribute on artifact '{}'", artifact.getPath());
            log.debug("Invalid value found for puppet.supported attribute on artifact '{}'", artifact.getPath(), e);
        }

        if (supported != null) {
            return supported;
        }

        return false;
    }

    private String getModuleGroup(Repo<PuppetWorkContext> repo, Artifact artifact, Set<String> validValues) {
        // A missing or unknown module group falls back to 'base', the same value the extractor
        // writes by default.
        return getAttributeValueOrDefault(repo, artifact, "puppet.module_groups", validValues, "base");
    }

    private String getEndorsement(Repo<PuppetWorkContext> repo, Artifact artifact, Set<String> validValues) {
        // Endorsement has no fallback value, so an unknown or missing endorsement becomes null.
        return getAttributeValueOrDefault(repo, artifact, "puppet.endorsement", validValues, null);
    }

    private String getAttributeValueOrDefault(Repo<PuppetWorkContext> repo, Artifact artifact, String attrName, Set<String> validValues, String defaultValue) {
        String value = (String) repo.getAttribute(artifact.getPath(), attrName);
        // A missing attribute reads as null, which fails the contains check unless the valid set
        // holds null, so it is logged and replaced just like an unknown string. For example, value
        // 'foo' with default 'base' logs a warning and returns 'base'.
        if (!validValues.contains(value)) {
            log.warn("Invalid value for attribute '{}' on path '{}': '{}', using default value '{}'",
                    attrName, artifact.getPath(), value, defaultValue);
            value = defaultValue;
        }

        return value;
    }

    private Set<String> getValidModuleGroups(Repo<PuppetWorkContext> repo) {
        // The built-in groups are copied into a fresh set and then joined with any extra groups
        // held by the work context.
        Set<String> validValues = Sets.newHashSet(PuppetUtils.VALID_MODULE_GROUPS);
        Set<String> additionalModuleGroup = repo.getWorkContext().getAdditionalModuleGroup();

        return unionSets(validValues, additionalModuleGroup);
    }

    private Set<String> getValidEndorsements(Repo<PuppetWorkContext> repo) {
        Set<String> validValues = Sets.newHashSet(PuppetUtils.VALID_ENDORSEMENTS);
        Set<String> additionalEndorsements = repo.getWorkContext().getAdditionalEndorsements();

        return unionSets(validValues, additionalEndorsements);
    }

    /**
     * Either argument may be null and counts as empty. The result is always a new set, so neither
     * input is modified.
     */
    private Set<String> unionSets(Set<String> set1, Set<String> set2) {
        Set<String> result = Sets.newHashSet();
        result.addAll((set1 != null) ? set1 : Collections.emptySet());
        result.addAll((set2 != null) ? set2 : Collections.emptySet());
        return result;
    }
}
