/*
 * Pulls PyPI package metadata out of a distribution archive stored in a repository. The archive is
 * read from the repo and unwrapped from gzip or bzip2 when its extension calls for it. It is then
 * handed to commons-compress, which detects the archive format, and each entry named PKG-INFO or
 * METADATA is read and tagged with its depth. Depending on the work context flag, either the first
 * such entry or the shallowest one is parsed with the shared parser. Any failure along the way is
 * logged and gives a null result, so the caller leaves metadata unchanged.
 */
package org.jalrenor.repomd.pypi;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.PackageMetadataExtractor;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.model.PyPiMetadataDepth;
import org.jalrenor.repomd.pypi.model.PypiMetadata;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PypiMetadataExtractor implements PackageMetadataExtractor<PypiWorkContext, PypiMetadata, Artifact> {
    private static final Logger log = LoggerFactory.getLogger(PypiMetadataExtractor.class);
    /**
     * Matches exactly one directory level followed by the metadata file, e.g. "foo-1.0/PKG-INFO"
     * or "foo-1.0.dist-info/METADATA", but not "a/b/PKG-INFO".
     */
    private static final Pattern METADATA_DEPTH_ONE_PATTERN = Pattern.compile("^[^\\/]+\\/(PKG-INFO|METADATA)$");
    /**
     * One parser serves all calls, and it keeps the record being built in a field, so extract
     * calls on one extractor must not overlap.
     */
    private final PypiMetadataParser pypiMetadataParser = new PypiMetadataParser();

    @Override
    public PypiMetadata extract(Repo<PypiWorkContext> repo, Artifact artifact) {
        String path = artifact.getPath();
        log.debug("Extracting PyPI metadata from {}", path);
        byte[] metadataInLevelOneDepth = null;
        // With the flag off, the first metadata entry in archive order wins. With it on, a root
        // entry returns at once and a depth-one entry is only a fallback.
        boolean preferMetadataOnRootDepth = repo.getWorkContext().isPreferMetadataOnRootDepth();
        try (ArchiveInputStream stream = getArchiveInputStream(repo, path)) {
            ArchiveEntry entry;
            while ((entry = stream.getNextEntry()) != null) {
                PyPiMetadataDepth pypiMetadataByDepth = tryReadEntry(entry, stream, path);
                if (pypiMetadataByDepth == null) {
                    continue;
                }
                if (!preferMetadataOnRootDepth) {
                    return readPypiMetadataFromByteArray(pypiMetadataByDepth.getMetadata());
                }
                if (pypiMetadataByDepth.getDepth() == 0) {
                    return readPypiMetadataFromByteArray(pypiMetadataByDepth.getMetadata());
                }
                // A depth-one entry is kept rather than returned in case a root entry appears
                // later; a later depth-one entry replaces an earlier one.
                if (pypiMetadataByDepth.getDepth() == 1) {
                    metadataInLevelOneDepth = pypiMetadataByDepth.getMetadata();
                }
            }
            // Reached only when no root entry was returned; null means the archive held no usable
            // metadata at all.
            if (metadataInLevelOneDepth != null) {
                return readPypiMetadataFromByteArray(metadataInLevelOneDepth);
            } else {
                return null;
            }
        } catch (Exception e) {
            // Covers open, read and parse errors alike, including the parser's
            // IllegalStateException when name or version is blank; the warning omits the stack
            // trace, which only the debug line carries.
            log.warn("Cannot extract metadata from {}/{} : {}. Metadata will not be updated",
                repo.getId(), artifact.getPath(), e.getMessage());
            log.debug("Cannot extract metadata from {}/{} : {}",
                repo.getId(), artifact.getPath(), e.getMessage(), e);
        }
        return null;
    }

    @Nullable
    private PyPiMetadataDepth tryReadEntry(ArchiveEntry entry, ArchiveInputStream stream, String path) {
        String fileName = PathUtils.getFileName(entry.getName());
        // Entries whose data the stream reports it cannot read are skipped instead of failing the
        // whole archive.
        if (isMetadataFile(fileName) && stream.canReadEntryData(entry)) {
            return extractMetadataFromEntry(entry, stream, path);
        }
        return null;
    }

    private PyPiMetadataDepth extractMetadataFromEntry(ArchiveEntry entry, ArchiveInputStream stream, String path) {
        try {
            // Depth 0 is a file entry whose name has no parent, e.g. "PKG-INFO"; any other path
            // falls to the direct-child check and yields null unless it is exactly one directory
            // deep.
            if (isOnRootDepth(entry)) {
                // toByteArray reads only the current entry's data up to its end, which leaves the
                // stream positioned for the next getNextEntry call.
                return new PyPiMetadataDepth(IOUtils.toByteArray(stream), 0);
            }
            if (!isDirectChild(entry.getName())) {
                return null;
            }
            return new PyPiMetadataDepth(IOUtils.toByteArray(stream), 1);
        } catch (IllegalStateException | IOException e) {
            log.debug("Failed to parse entry {} in {}, trying other entries",
                entry.getName(), path);
            return null;
        }
    }

    private PypiMetadata readPypiMetadataFromByteArray(byte[] pypiMetadata) throws IOException {
        // Bytes are always decoded as UTF-8.
        return pypiMetadataParser.read(new InputStreamReader(new ByteArrayInputStream(pypiMetadata), "UTF-8"));
    }

    private boolean isMetadataFile(String fileName) {
        return PypiNaming.PKG_INFO.equals(fileName) || PypiNaming.METADATA.equals(fileName);
    }

    private boolean isOnRootDepth(ArchiveEntry entry) {
        // File.getParent is null only when the name has no separator, so root-level files qualify,
        // and directories are excluded explicitly.
        File entryFile = new File(entry.getName());
        return !entry.isDirectory() && entryFile.getParent() == null;
    }

    private boolean isDirectChild(String entryPath) {
        Matcher pkgInfoMatcher = METADATA_DEPTH_ONE_PATTERN.matcher(entryPath);
        return pkgInfoMatcher.matches();
    }

    private ArchiveInputStream getArchiveInputStream(Repo<PypiWorkContext> repo, String path)
        throws ArchiveException, IOException {
        InputStream in = repo.read(path);
        // If wrapping or format detection fails, the raw repo stream is closed here because the
        // caller never receives it. On success, the returned archive stream owns it and is closed
        // by the caller's try-with-resources.
        try {
            // Archive format auto-detection needs mark/reset support, which the buffering
            // supplies.
            InputStream uncompressedStream = new BufferedInputStream(
                getCompressorInputStream(in, PathUtils.getExtension(path)));
            return new ArchiveStreamFactory().createArchiveInputStream(uncompressedStream);
        } catch (ArchiveException | IOException | RuntimeException e) {
            IOUtils.closeQuietly(in);
            throw e;
        }
    }

    private InputStream getCompressorInputStream(InputStream in, String extension) throws IOException {
        // Only the compression layer is chosen here; zip, egg, whl and any unknown extension pass
        // through unchanged for the archive factory to recognise.
        switch (extension.toLowerCase()) {
            case "gz":
            case "tgz":
                return new GzipCompressorInputStream(in);
            case "bz2":
                return new BZip2CompressorInputStream(in);
            case "zip":
            case "egg":
            case "whl":
                return in;
        }
        // By default return in as-is
        return in;
    }
}
