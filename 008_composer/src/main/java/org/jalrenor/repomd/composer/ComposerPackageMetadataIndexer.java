/*
 * Rebuilds the per-package Composer metadata file for the package named by the work context. It
 * finds every artifact tagged with that composer.name, extracts each one's composer.json, fills in
 * dist, version, normalized version, uid and type, and keys the results by version. If any version
 * survives, the versions are grouped into one root document and written pretty-printed to the
 * package metadata path. If none survives, an existing file at that path is deleted. The index
 * events are not read, and the whole package is recomputed on each call in system mode.
 */
package org.jalrenor.repomd.composer;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.RepoMetadataIndexer;
import org.jalrenor.repomd.composer.context.ComposerPackageIndexWorkContext;
import org.jalrenor.repomd.composer.model.ComposerPackageMetadata;
import org.jalrenor.repomd.composer.model.ComposerRootMetadata;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;
import org.jalrenor.repomd.composer.util.ComposerUtils;
import org.jalrenor.repomd.composer.util.versioning.VersionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composer metadata indexer.
 */
public class ComposerPackageMetadataIndexer implements RepoMetadataIndexer<ComposerPackageIndexWorkContext, ComposerIndexEvent> {
    private static final Logger log = LoggerFactory.getLogger(ComposerPackageMetadataIndexer.class);
    
    @Override
    public void index(Repo<ComposerPackageIndexWorkContext> repo, @Nullable ComposerIndexEvent[] indexEvents) {
        repo.getWorkContext().setSystem();
        try {
            indexAsSystem(repo, indexEvents);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private void indexAsSystem(Repo<ComposerPackageIndexWorkContext> repo, ComposerIndexEvent[] indexEvents) {
        // The package comes from the work context, not from the events, so every call covers all
        // versions of that one package.
        String packageName = repo.getWorkContext().packageName();
        String expectedPath = ComposerUtils.getPackageMetadataPath(packageName);

        HashMap<String, ComposerVersionMetadata> mds = getVersions(repo, packageName);

        // An empty map covers both the case with no artifacts and the case where every artifact
        // was skipped; either way an existing metadata file is deleted instead of being rewritten.
        if (!mds.isEmpty()) {
            ComposerRootMetadata metadata = buildGroupMetadata(mds, packageName);

            log.info("Preparing to write composer package metadata on path '{}'", expectedPath);

            try {
                ObjectMapper mapper = new ObjectMapper();
                byte[] bytes = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(metadata);
                ByteArrayInputStream in = new ByteArrayInputStream(bytes);
                repo.write(ComposerUtils.getPackageMetadataPath(packageName), in);
                log.info("Finished writing composer package metadata on path '{}'", expectedPath);
            } catch (IOException e) {
                log.error("Failed to write composer metadata on path '{}'. Reason: {}", expectedPath, e.getMessage());
                log.debug("Failed to write composer metadata: ", e);
            }
        } else {
            if (repo.exists(expectedPath)) {
                repo.delete(expectedPath);
            }
        }
    }

    private HashMap<String, ComposerVersionMetadata> getVersions(Repo<ComposerPackageIndexWorkContext> repo,
                                                                 String packageName) {
        Iterable<Artifact> artifacts = findAllVersions(repo, packageName);
        HashMap<String, ComposerVersionMetadata> mds = Maps.newHashMap();
        ComposerMetadataExtractor<ComposerPackageIndexWorkContext> extractor = new ComposerMetadataExtractor<ComposerPackageIndexWorkContext>();

        for (Artifact curr : artifacts) {
            try {
                ComposerVersionMetadata versionMetadata = extractor.extract(repo, curr);
                // Only a non-blank name is passed through ComposerUtils.finalizePackageName; a
                // blank or missing name is kept as extracted.
                if (versionMetadata != null && StringUtils.isNotBlank(versionMetadata.name)) {
                    versionMetadata.name = ComposerUtils.finalizePackageName(versionMetadata.name);
                }
                // The dist entry is rebuilt from the artifact path each time, replacing any dist
                // block read from composer.json.
                ComposerVersionMetadata.Dist dist = new ComposerVersionMetadata.Dist();
                dist.url = ComposerUtils.getRelativeDistPath(curr.getPath());
                log.trace("Attempting to identify the archive type for '{}'", curr.getPath());
                String archiveType = ComposerUtils.getArchiveType(curr.getPath());
                // Artifacts whose path yields no archive type are left out of the map entirely.
                if (archiveType == null) {
                    log.warn("Skipping artifact: '{}'. Unable to determine the archive type.", curr.getPath());
                    continue;
                }
                dist.type = archiveType;
                versionMetadata.dist = dist;
                // The composer.json version takes precedence. A blank one falls back to the
                // artifact's composer.version attribute, and a null from both skips the artifact.
                String version = getVersion(repo, curr, versionMetadata);
                if (version == null) {
                    log.warn("Skipping artifact: '{}'. Unable to read the package version from the extracted composer.json file and from the artifact properties", curr.getPath());
                } else {
                    versionMetadata.version = version;
                    log.debug("Attempting to normalize version: '{}'", version);
                    // A version that VersionParser cannot normalize to a non-blank string also
                    // skips the artifact; the raw version stays both as the map key and in the
                    // version field.
                    String normalizedVer = VersionParser.normalize(version, null);
                    if (StringUtils.isBlank(normalizedVer)) {
                        log.warn("Skipping artifact: '{}'. Unable to read the package name from the extracted composer.json file.", curr.getPath());
                        continue;
                    }
                    versionMetadata.versionNormalized = normalizedVer;
                    // A fresh random uid is drawn on every run, so the same version gets a
                    // different uid each time the file is rebuilt.
                    versionMetadata.uid = Math.abs(UUID.randomUUID().getLeastSignificantBits());
                    if (versionMetadata.type == null) {
                        versionMetadata.type = "library";
                    }
                    // Two artifacts reporting the same version string collide here, and the one
                    // iterated later replaces the earlier one.
                    mds.put(version, versionMetadata);
                }
            } catch (Exception e) {
                log.warn("Skipping artifact: '{}' due to error during composer package extraction: " + e.getMessage(), curr);
                log.debug("Skipping artifact", e);
            }
        }
        return mds;
    }

    /**
     * Tries to derive the package version if missing from the composer.json file, using the
     * "composer.version" attribute of the artifact.
     *
     * @param repo             - The current repository.
     * @param artifact         - The artifact to extract the version from.
     * @param metadata         - The package version metadata as derived from the composer.json file inside the artifact
     * @return - The package version (Either as derived from the composer.json file or from the artifact properties).
     *
     */
    private String getVersion(Repo<ComposerPackageIndexWorkContext> repo, Artifact artifact,
                              ComposerVersionMetadata metadata) {
        String version = metadata.version;
        if (StringUtils.isBlank(version)) {
            // The attribute is cast to String, so a non-string value under composer.version raises
            // ClassCastException, which getVersions catches by skipping the artifact.
            version = (String) repo.getAttribute(artifact.getPath(), "composer.version");
        }
        return version;
    }

    private ComposerRootMetadata buildGroupMetadata(HashMap<String, ComposerVersionMetadata> mds, String packageName) {
        log.debug("Building single metadata object for package '{}'", packageName);
        ComposerPackageMetadata packageMetadata = new ComposerPackageMetadata();

        // Versions are handed over in HashMap iteration order, which is unrelated to artifact
        // order or version order.
        for (Map.Entry<String, ComposerVersionMetadata> entry : mds.entrySet()) {
            packageMetadata.setVersions(entry.getKey(), entry.getValue());
        }

        ComposerRootMetadata rootMetadata = new ComposerRootMetadata();
        rootMetadata.packages.put(packageName, packageMetadata);

        return rootMetadata;
    }

    private Iterable<Artifact> findAllVersions(Repo<ComposerPackageIndexWorkContext> repo,
                                               String packageName) {
        // The candidates are the artifacts whose composer.name property equals the package name.
        return repo.findArtifacts(ImmutableMap.of("composer.name", packageName));
    }
}
