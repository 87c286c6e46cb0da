/*
 * Builds a gzip-compressed tar of CocoaPods specs and hands it back as an InputStream. go() gives
 * a writer to OutputToInputStream, which runs on the shared cached thread pool; that writer opens
 * the archive over the sink and calls the subclass's writeEntries. Subclasses pass each spec
 * through modifySource, which fills the shared dummy metadata and swaps the spec's source for a
 * URL from getDownloadUrl. They then pass it to writeEntry, which adds it under a
 * Specs/name/version path. archiveOutputStream and dummy are per-instance state, so writeEntry
 * works only while writeEntries runs inside go().
 */
package org.talleto.addon.cocoapods.rest.index;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.talleto.util.StreamUtils;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.jalrenor.repomd.cocoapods.model.PodspecMetadata;
import org.jalrenor.repomd.cocoapods.util.CocoaPodsUtils;
import org.jalrenor.repomd.cocoapods.util.PodspecUtils;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CocoaPodsIndexStreamer {

    private static final Logger log = LoggerFactory.getLogger(CocoaPodsIndexStreamer.class);

    /**
     * Assigned only inside go()'s writer, and writeEntry writes through it, so entries can be
     * added only during writeEntries.
     */
    private ArchiveOutputStream archiveOutputStream;
    protected String baseUrl;
    protected String repoKey;
    /**
     * Reused for every entry: modifySource clears its git fields and sets the content, the resolve
     * step fills it from the spec, and getDownloadUrl reads it.
     */
    protected PodspecMetadata dummy = new PodspecMetadata();

    public InputStream go() {
        CachedThreadPoolTaskExecutor executor = ContextHelper.get().beanForType(CachedThreadPoolTaskExecutor.class);
        return new OutputToInputStream(new DummyExecutorService(executor)) {
            @Override
            protected void write(OutputStream sink) throws IOException {
                // Errors are caught and only logged here, so the reader of the returned stream
                // gets end of data after whatever entries were already written.
                try {
                    long start = System.currentTimeMillis();
                    archiveOutputStream = ArchiveUtils.createArchiveOutputStream(sink, ArchiveType.TARGZ);
                    log.debug("Starting to stream modified CocoaPods index on repo {}", repoKey);
                    writeEntries();
                    log.debug("CocoaPods index streaming on repo {} finished successfully, took {} ms", repoKey, System.currentTimeMillis() - start);
                } catch (Exception e) {
                    log.error("Error streaming CocoaPods index on repo {}: {}", repoKey, e.getMessage());
                    log.debug("Caught exception while streaming CocoaPods index on repo {}: ", repoKey, e);
                } finally {
                    // The archive is completed before it is flushed and closed, so even after an
                    // error the reader receives a terminated archive.
                    archiveOutputStream.finish();
                    archiveOutputStream.flush();
                    StreamUtils.close(archiveOutputStream);
                    StreamUtils.close(sink);
                }
            }
        };
    }

    protected abstract void writeEntries() throws IOException;

    protected abstract String getDownloadUrl();

    void writeEntry(String podspec, String entryName) throws IOException {
        // strip left curly double quotes from the spec
        podspec = podspec.replace("\u201c", "");
        // The entry size is taken from the UTF-8 bytes of the already stripped text, so the
        // declared size matches exactly the bytes IOUtils.copy writes.
        try (InputStream is = new ByteArrayInputStream(podspec.getBytes(StandardCharsets.UTF_8))) {
            ArchiveEntry correctedEntry = getCorrectedEntryName(entryName, podspec.getBytes(StandardCharsets.UTF_8).length);
            archiveOutputStream.putArchiveEntry(correctedEntry);
            IOUtils.copy(is, archiveOutputStream);
        } finally {
            archiveOutputStream.closeArchiveEntry();
        }
    }

    /**
     * The git fields are cleared before each entry so that a spec without a git source does not
     * carry over the previous entry's coordinates, and the archive type is fixed to tgz. The entry
     * name selects the Ruby or the JSON path; any other name throws, and the callers log that and
     * skip the entry.
     */
    String modifySource(String entryName, String podspecContent) throws IOException {
        dummy.gitOrg = "";
        dummy.gitRepo = "";
        dummy.gitTagOrBranch = "";
        dummy.podspecContent = podspecContent;
        PodsIndexStreamerConstants.PodsArchiveType archiveType = PodsIndexStreamerConstants.PodsArchiveType.TGZ;

        if (CocoaPodsUtils.isPodspecType(entryName, ".podspec")) {
            return getModifiedPodspec(archiveType);
        } else if (CocoaPodsUtils.isPodspecType(entryName, ".podspec.json")) { //.json
            return getModifiedJson(archiveType);
        } else {
            throw new IOException("Failed reading spec from " + entryName);
        }
    }

    private String getModifiedPodspec(PodsIndexStreamerConstants.PodsArchiveType archiveType) {
        String original = dummy.podspecContent;
        // Fills dummy from the spec first, because getDownloadUrl reads dummy. The unmodified text
        // is kept to return when no URL can be built or the source cannot be rewritten.
        PodspecUtils.resolvePodspecSource(dummy, true);
        String downloadUrl = getDownloadUrl();
        // remove quotes so the URL can be embedded in the spec
        downloadUrl = downloadUrl.replaceAll("\"", "").replaceAll("'", "");

        try {
            // appendPodspecSource throws IllegalArgumentException when the text has no closing
            // end, and the catch below turns that into the unmodified spec.
            return StringUtils.isNotBlank(downloadUrl) ?
                    PodsIndexStreamerUtils.appendPodspecSource(dummy.podspecContent, downloadUrl, archiveType) : original;
        } catch (RuntimeException e) {
            log.warn("Could not rewrite podspec source on repo {}, keeping original spec: {}", repoKey, e.getMessage());
            return original;
        }
    }

    private String getModifiedJson(PodsIndexStreamerConstants.PodsArchiveType archiveType) {
        // The supplier delays calling getDownloadUrl until the JSON source has been read into
        // dummy.
        return PodsIndexStreamerUtils.getModifiedSourceJson(dummy, archiveType, this::getDownloadUrl);
    }

    /**
     * Maps an entry to Specs/name/version/file using the last three path elements and dropping any
     * leading folders; for example, a path ending in Foo/1.0/Foo.podspec becomes
     * Specs/Foo/1.0/Foo.podspec. Paths with fewer than three elements are kept as they are.
     */
    private ArchiveEntry getCorrectedEntryName(String entryName, int entryLength) {
        String[] pathElements = PathUtils.getPathElements(entryName);
        int length = pathElements.length;
        String correctedEntryName;

        if (length < 3) {
            log.debug("The index being streamed seems to be structured incorrectly, using original path: {}", entryName);
            correctedEntryName = entryName;
        } else {
            String fileName = pathElements[length - 1];
            String versionFolder = pathElements[length - 2];
            String nameFolder = pathElements[length - 3];
            correctedEntryName = String.join("/", PodsIndexStreamerConstants.SPECS_ROOT_FOLDER, nameFolder, versionFolder, fileName);
        }

        return ArchiveUtils.createArchiveEntry(correctedEntryName, ArchiveType.TARGZ, entryLength);
    }

    /**
     * A case-sensitive suffix test, so Foo.podspec and Foo.podspec.json pass but Foo.PODSPEC does
     * not.
     */
    boolean isPodspec(String archiveEntryName) {
        return archiveEntryName.endsWith(".podspec") || archiveEntryName.endsWith(".podspec.json");
    }

}
