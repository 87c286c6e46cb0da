// Stand-in for the maker's Bower repository-metadata library: reads the bower.json of a package archive.
package org.jalrenor.repomd.bower;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds and parses the bower.json of a package archive kept in a Repo.
 */
public class BowerMetadataExtractor {
    private static final Logger log = LoggerFactory.getLogger(BowerMetadataExtractor.class);

    /**
     * The bower.json at the top of the archive (or in its single top folder); null when there is no artifact, an
     * empty (invalid) metadata when the archive is unreadable or holds none.
     */
    @Nullable
    public BowerMetadata extract(Repo<?> repo, @Nullable Artifact artifact) {
        if (artifact == null) {
            return null;
        }
        // repo.read may return null; try-with-resources skips closing a null resource, and the
        // next line maps that case to empty metadata.
        try (InputStream content = repo.read(artifact.getPath())) {
            BowerMetadata metadata = content == null ? null : extract(content, artifact.getPath());
            return metadata == null ? new BowerMetadata() : metadata;
        } catch (Exception e) {
            log.warn("Could not read the bower.json of '{}': {}", artifact.getPath(), e.getMessage());
            log.debug("", e);
            return new BowerMetadata();
        }
    }

    private BowerMetadata extract(InputStream content, String path) throws Exception {
        InputStream stream = new BufferedInputStream(content);
        // A .zip is read directly; any other path goes through compressor detection, which needs
        // mark support, hence the buffering.
        if (!path.endsWith(".zip")) {
            stream = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(stream));
        }
        // Archive-type detection also needs a marked stream, which is why the stream is buffered
        // again.
        try (ArchiveInputStream archive = new ArchiveStreamFactory().createArchiveInputStream(stream)) {
            ArchiveEntry entry;
            while ((entry = archive.getNextEntry()) != null) {
                // Strips a leading "./" so that "./bower.json" counts as top-level.
                String name = entry.getName().replaceFirst("^\\./", "");
                // Accepts the top level or exactly one folder down, such as "package/bower.json"
                // but not "a/b/bower.json"; the first match wins.
                if (!entry.isDirectory() && (name.equals("bower.json") || name.matches("[^/]+/bower\\.json"))) {
                    // The wrapper keeps the JSON parser from closing the archive when it finishes
                    // reading; the try block closes the archive instead.
                    return new ObjectMapper().readValue(new NonClosing(archive), BowerMetadata.class);
                }
            }
        }
        return null;
    }

    /**
     * Passes reads through but ignores close.
     */
    private static class NonClosing extends java.io.FilterInputStream {
        NonClosing(InputStream in) {
            super(in);
        }

        @Override
        public void close() throws IOException {
        }
    }
}
