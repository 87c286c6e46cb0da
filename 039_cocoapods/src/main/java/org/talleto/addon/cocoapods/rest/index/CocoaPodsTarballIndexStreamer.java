/*
 * Streams a rewritten copy of a CocoaPods index read from a tar archive. writeEntries reads the
 * given ArchiveInputStream entry by entry, sends each podspec file through modifySource and
 * writeEntry, and closes the input whether it finishes or fails. Download URLs follow the
 * remote-repository rule, which prefers git coordinates over name and version. A failing entry is
 * logged and skipped, unless its error points to a closed stream, which ends the run.
 */
package org.talleto.addon.cocoapods.rest.index;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.io.IOUtils;
import org.talleto.util.StreamUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CocoaPodsTarballIndexStreamer extends CocoaPodsIndexStreamer {

    private static final Logger log = LoggerFactory.getLogger(CocoaPodsTarballIndexStreamer.class);

    /**
     * Consumed once and closed by writeEntries, so an instance can stream only one time.
     */
    private ArchiveInputStream index;

    public CocoaPodsTarballIndexStreamer(ArchiveInputStream index, String baseUrl, String repoKey) {
        this.index = index;
        this.baseUrl = baseUrl;
        this.repoKey = repoKey;
    }

    @Override
    protected void writeEntries() throws IOException {
        try {
            ArchiveEntry archiveEntry;
            while ((archiveEntry = index.getNextEntry()) != null) {
                if (validEntry(archiveEntry)) {
                    try {
                        // The current entry's bytes must be read here, before the next
                        // getNextEntry call moves the input on to the following entry.
                        String modifiedPodspec = getModifiedEntry(archiveEntry);
                        writeEntry(modifiedPodspec, archiveEntry.getName());
                    } catch (IOException e) {
                        // Only IOException is handled per entry; runtime exceptions leave
                        // writeEntries and are logged by go().
                        handleException(archiveEntry, e);
                    }
                }
            }
        } finally {
            StreamUtils.close(index);
        }
    }

    @Override
    protected String getDownloadUrl() {
        return PodsIndexStreamerUtils.getPodRemoteRepoDownloadUrl(baseUrl, repoKey, dummy);
    }

    private void handleException(ArchiveEntry archiveEntry, IOException e) throws IOException {
        String msg = e.getMessage() != null ? e.getMessage() : "";
        if ((msg.contains("closed at") && msg.contains("header were written")) || msg.contains("Pipe closed")) {
            throw e;
        }
        log.error("Error streaming CocoaPods index entry '{}' on repo {}: {}", archiveEntry.getName(), repoKey, msg);
        log.debug("Error streaming CocoaPods index entry '" + archiveEntry.getName() + " on repo {}:", repoKey, e);
    }

    /**
     * Directories and names other than .podspec and .podspec.json are passed over without their
     * bytes being read.
     */
    private boolean validEntry(ArchiveEntry archiveEntry) {
        return !archiveEntry.isDirectory() && isPodspec(archiveEntry.getName());
    }

    private String getModifiedEntry(ArchiveEntry entry) throws IOException {
        StringWriter writer = new StringWriter();
        IOUtils.copy(index, writer, StandardCharsets.UTF_8);
        return modifySource(entry.getName(), writer.toString());
    }
}
