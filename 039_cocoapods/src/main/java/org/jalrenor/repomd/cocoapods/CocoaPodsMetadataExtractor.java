/*
 * Reads the podspec out of a pod archive stored in the repository and parses it into metadata. The
 * repository-level extract opens the artifact and hands the stream to the stream-level extract,
 * which unpacks gzip and tar, keeps the podspec entry with the fewest path elements, and then
 * fills name, version, git source and licences. JSON podspecs go through the JSON reader and Ruby
 * podspecs through the pattern-based reader. Read failures surface as IllegalStateException
 * carrying the archive path.
 */
package org.jalrenor.repomd.cocoapods;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.jalrenor.repomd.cocoapods.util.CocoaPodsUtils;
import org.jalrenor.repomd.cocoapods.util.PodspecJsonUtils;
import org.jalrenor.repomd.cocoapods.util.PodspecUtils;
import org.jalrenor.repomd.util.PathUtils;

/**
 * Reads the podspec of a pod archive (a gzipped tar holding Foo.podspec or Foo.podspec.json).
 */
public class CocoaPodsMetadataExtractor implements PackageMetadataExtractor<CocoaPodsWorkContext, PodspecMetadata, Artifact> {

    /**
     * The podspec of the archive; one with no name or version (not valid) when the archive holds no podspec. Of
     * several podspecs the one nearest the archive's root is taken.
     */
    @Override
    public PodspecMetadata extract(Repo<CocoaPodsWorkContext> repo, Artifact artifact) {
        // The try-with-resources closes the repository stream. This is the only close the caller's
        // stream gets, because the inner reader shields it.
        try (InputStream content = repo.read(artifact.getPath())) {
            if (content == null) {
                throw new IllegalStateException("Pod archive '" + artifact.getPath() + "' can't be read");
            }
            return extract(content);
        } catch (IOException e) {
            // Also covers gzip and tar read errors raised inside the stream-level extract.
            throw new IllegalStateException("Pod archive '" + artifact.getPath() + "' can't be read: " + e.getMessage(), e);
        }
    }

    public PodspecMetadata extract(InputStream pod) throws IOException {
        PodspecMetadata metadata = new PodspecMetadata();
        // The close override does nothing, so closing the tar reader below leaves the caller's
        // stream open for its owner to close.
        InputStream shielded = new FilterInputStream(pod) {
            @Override
            public void close() {
            }
        };
        try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(new BufferedInputStream(shielded)))) {
            // Holds the element count of the best podspec so far. An entry must be strictly
            // shallower to replace it, so among equally deep podspecs the first one wins. For
            // example, Foo.podspec (1 element) beats sub/Bar.podspec (2 elements).
            int depth = Integer.MAX_VALUE;
            for (TarArchiveEntry entry = tar.getNextTarEntry(); entry != null; entry = tar.getNextTarEntry()) {
                // Drops a leading "./", so "./Foo.podspec" counts as 1 element, the same as
                // "Foo.podspec".
                String[] elements = PathUtils.getPathElements(entry.getName().replaceFirst("^\\./", ""));
                if (entry.isDirectory() || elements.length == 0 || elements.length >= depth
                        || !CocoaPodsUtils.isPodspec(elements[elements.length - 1])) {
                    continue;
                }
                depth = elements.length;
                metadata.podspecFileName = elements[elements.length - 1];
                // The tar reader's read stops at the end of the current entry, so this takes only
                // this podspec's bytes.
                metadata.podspecContent = new String(tar.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        // With no podspec, the metadata is returned without a name, version or content, and
        // isValid is false.
        if (metadata.podspecContent == null) {
            return metadata;
        }
        if (metadata.isJson()) {
            PodspecJsonUtils.resolveJsonSourceContent(metadata, metadata.podspecContent);
        } else {
            // Passing true makes the Ruby reader take the name and version from the text, not only
            // the source.
            PodspecUtils.resolvePodspecSource(metadata, true);
            PodspecUtils.resolveLicenses(metadata);
        }
        return metadata;
    }
}
