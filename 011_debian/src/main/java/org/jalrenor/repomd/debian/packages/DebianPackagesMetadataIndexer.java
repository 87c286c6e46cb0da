package org.jalrenor.repomd.debian.packages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianArchiveFormat;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.extractor.DebianMetadataExtractor;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithMetadata;
import org.jalrenor.repomd.dpkg.artifact.ArtifactWithMetadataTransformer;
import org.jalrenor.repomd.dpkg.cache.DpkgPackagesMetadataCache;
import org.jalrenor.repomd.dpkg.extractor.DpkgMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the Packages indexes of a Debian repository: the plain one and its compressed forms, one stanza
 * per package (its control file, with Filename, Size and checksums), each ended by a blank line.
 */
public class DebianPackagesMetadataIndexer {
    private static final Logger log = LoggerFactory.getLogger(DebianPackagesMetadataIndexer.class);

    public static final String PACKAGES_FILENAME = "Packages";

    private final Repo<DebianRepoWorkContext> repo;
    private final ArtifactWithMetadataTransformer transformer;

    public DebianPackagesMetadataIndexer(Repo<DebianRepoWorkContext> repo, DpkgPackagesMetadataCache cache) {
        this.repo = repo;
        this.transformer = new ArtifactWithMetadataTransformer(repo, cache,
                new DebianMetadataExtractor(repo.getWorkContext()));
    }

    /**
     * The stored packages among the artifacts with their (valid) metadata; their attributes are written from it
     * when the work context caches these extra attributes.
     */
    public List<ArtifactWithMetadata> withMetadata(Iterable<Artifact> artifacts) {
        List<ArtifactWithMetadata> result = StreamSupport.stream(artifacts.spliterator(), false)
                .filter(DpkgUtils.artifactExists)
                .map(transformer::apply)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        if (!repo.getWorkContext().shouldCacheExtraAttributes()) {
            return result;
        }
        for (ArtifactWithMetadata package_ : result) {
            try {
                repo.getWorkContext().getArtifactAttributesProvider()
                        .writeArtifactAttributes(package_.getArtifact(), package_.getMetadata());
            } catch (Exception e) {
                log.warn("Unable to write the attributes of {}: {}", package_.getArtifact().getPath(), e.getMessage());
            }
        }
        return result;
    }

    /**
     * Writes the Packages indexes of the folder: the given packages, one per name, version and architecture, sorted.
     */
    public void writePackages(String folder, Collection<ArtifactWithMetadata> packages) {
        List<DpkgMetadata> metadata = DpkgUtils.uniqueSortedMetadataList(packages.stream()
                .map(ArtifactWithMetadata::getMetadata).collect(Collectors.toList()));
        writeStanzas(folder, metadata.stream().map(md -> md.controlFileContent).collect(Collectors.toList()));
    }

    /**
     * Writes the Packages indexes of the folder from the given stanzas, in their order.
     */
    public void writeStanzas(String folder, Collection<String> stanzas) {
        StringBuilder content = new StringBuilder();
        for (String stanza : stanzas) {
            content.append(stanza.trim()).append("\n\n");
        }
        byte[] packages = content.toString().getBytes(StandardCharsets.UTF_8);
        String prefix = folder.isEmpty() ? "" : folder + "/";
        log.debug("Writing {}{} ({} packages)", prefix, PACKAGES_FILENAME, stanzas.size());
        repo.write(prefix + PACKAGES_FILENAME, new ByteArrayInputStream(packages));
        for (DebianArchiveFormat format : repo.getWorkContext().getPackagesArchiveFormats()) {
            try (InputStream compressed = format.createPackagesIndexInputStream(new ByteArrayInputStream(packages))) {
                repo.write(prefix + PACKAGES_FILENAME + "." + format.ext, compressed);
            } catch (IOException e) {
                throw new IllegalStateException("Failed to write " + prefix + PACKAGES_FILENAME + "." + format.ext, e);
            }
        }
    }

    /**
     * The stanzas of the folder's Packages index by their Filename, in their order (none when there is no index).
     */
    public Map<String, String> readStanzas(String folder) {
        Map<String, String> stanzas = new LinkedHashMap<>();
        String path = (folder.isEmpty() ? "" : folder + "/") + PACKAGES_FILENAME;
        if (!repo.exists(path)) {
            return stanzas;
        }
        String content;
        try (InputStream in = repo.read(path)) {
            content = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + path, e);
        }
        for (String stanza : content.split("\n\\s*\n")) {
            if (!stanza.trim().isEmpty()) {
                DpkgMetadata metadata = DpkgMetadataExtractor.interpret(stanza);
                stanzas.put(metadata.artifactRelativePath, stanza.trim());
            }
        }
        return stanzas;
    }

    /**
     * The Packages stanzas of the packages, by their Filename.
     */
    public static Map<String, String> stanzas(Collection<ArtifactWithMetadata> packages) {
        Map<String, String> stanzas = new LinkedHashMap<>();
        List<ArtifactWithMetadata> list = new ArrayList<>(packages);
        for (ArtifactWithMetadata package_ : list) {
            stanzas.put(package_.getMetadata().artifactRelativePath, package_.getMetadata().controlFileContent);
        }
        return stanzas;
    }
}
