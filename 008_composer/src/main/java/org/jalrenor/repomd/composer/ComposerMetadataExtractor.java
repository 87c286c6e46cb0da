/*
 * Reads a package archive from the repository and returns the first composer.json it can parse as
 * version metadata, or null. extract switches the work context into system mode around the read.
 * read opens the artifact, wraps it as an archive stream, and walks the entries until a readable
 * matching composer.json yields a non-null object. Failures are logged and turned into a null
 * result instead of propagating.
 */
package org.jalrenor.repomd.composer;

import java.io.InputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.composer.model.ComposerVersionMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.jalrenor.repomd.util.smarchive.SmarchiveInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComposerMetadataExtractor<C extends WorkContext> implements PackageMetadataExtractor<C, ComposerVersionMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(ComposerMetadataExtractor.class);

    /*
     * (non-Javadoc)
     * 
     * @see org.jalrenor.repomd.PackageMetadataExtractor#extract(org.jalrenor.repomd.Repo, java.lang.Object)
     */
    @Override
    public ComposerVersionMetadata extract(Repo<C> repo, Artifact artifact) {
        // The finally block clears system mode even when reading throws, so the flag does not
        // outlive this call.
        repo.getWorkContext().setSystem();
        try {
            return extractAsSystem(repo, artifact);
        } finally {
            repo.getWorkContext().unsetSystem();
        }
    }

    private ComposerVersionMetadata extractAsSystem(Repo<C> repo, Artifact artifact) {
        return read(repo, artifact);
    }

    private ComposerVersionMetadata read(Repo<C> repo, Artifact artifact) {
        log.debug("Preparing to read the composer.json file content from artifact '{}' with size '{}' and SHA-1 '{}'",
                artifact.getPath(), artifact.getLength(), artifact.getSha1());
        InputStream in = null;
        try {
            in = repo.read(artifact.getPath());
            ArchiveInputStream stream = SmarchiveInputStream.realize(in);
            ArchiveEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                String entryName = entry.getName();
                // A top-level composer.json keeps its name. Any other entry name is compared only
                // after PathUtils.stripFirstPathElement, so matching depends on that result rather
                // than on the raw entry path.
                entryName = StringUtils.equals(entryName, "composer.json") ?
                        entryName : PathUtils.stripFirstPathElement(entryName);
                if (StringUtils.equals(entryName, "composer.json")) {
                    // Entries the archive stream reports as unreadable, such as ones with
                    // unsupported compression or encryption, are skipped, and the search goes on
                    // to later entries.
                    if (!stream.canReadEntryData(entry)) {
                        continue;
                    }
                    // The mapper reads straight from the archive stream positioned at this entry's
                    // data; a null result also lets the loop continue.
                    ComposerVersionMetadata composerMetadata = getObjectMapper().readValue(stream, ComposerVersionMetadata.class);
                    if (composerMetadata != null) {
                        log.debug("Found version '{}' for package '{}'", composerMetadata.version, composerMetadata.name);
                        return composerMetadata;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            log.warn("Unable to extract package information for: '" + artifact.getPath() + "'." + (e.getMessage() != null? " " + e.getMessage() : ""));
            log.debug("Unable to find the package archive ('composer.json') within the archive content.", e);
        } finally {
            log.debug("Finished reading the artifact '{}' for composer version metadata", artifact.getPath());
            // The repository stream is closed on every exit path; closeQuietly also copes with
            // null when repo.read threw before assignment.
            IOUtils.closeQuietly(in);
        }
        return null;
    }

    private ObjectMapper getObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown fields in composer.json are ignored, so only properties ComposerVersionMetadata
        // declares are bound; a new mapper is built for each parsed entry.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
