/*
 * Produces a Go module ZIP as a readable stream. The packing inherited from GoZipBallStreamer runs
 * inside the write callback of an OutputToInputStream, whose executor is built from the given
 * CachedThreadPoolTaskExecutor. The repository key is used only in log messages.
 */
package org.talleto.addon.go.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.DummyExecutorService;
import org.iostreams.streams.in.OutputToInputStream;
import org.jalrenor.build.extractor.go.extractor.GoZipBallStreamer;
import org.jalrenor.common.ArchiveUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoZipStreamer extends GoZipBallStreamer {

    private static final Logger log = LoggerFactory.getLogger(GoZipStreamer.class);
    private String repoKey;

    public GoZipStreamer(ZipFile zipFile, String projectName, String version, String repoKey) {
        super(zipFile, projectName, version, new LogWrapper(log));
        this.repoKey = repoKey;
    }

    public InputStream go(final CachedThreadPoolTaskExecutor executor) {
        return new OutputToInputStream(new DummyExecutorService(executor)) {
            @Override
            protected void write(OutputStream sink) throws IOException {
                try {
                    long start = System.currentTimeMillis();
                    // The inherited archiveOutputStream field is assigned here, before packProject
                    // is called, so it wraps the sink of this particular write call.
                    archiveOutputStream = ArchiveUtils.createArchiveOutputStream(sink, ArchiveType.ZIP);
                    log.debug("Starting to stream modified Go package on repo {}", repoKey);
                    packProject();
                    log.debug("Go pkg modification streaming on repo {} finished successfully, took {} ms",
                        repoKey, System.currentTimeMillis() - start);
                } catch (Exception e) {
                    // A packing failure is logged and not rethrown. Control falls through to the
                    // finally block, which still finishes the archive and closes sink.
                    log.error("Error streaming Go package on repo {}: {}", repoKey, e);
                    log.debug("Caught exception while streaming Go pkg on repo {}: ", repoKey, e);
                } finally {
                    try {
                        // finish completes the ZIP structure before the flush. The closes sit in
                        // the inner finally, so sink is closed even when finishing or flushing
                        // throws.
                        archiveOutputStream.finish();
                        archiveOutputStream.flush();
                    } catch (IOException e) {
                        log.debug("Caught exception while finishing Go pkg on repo {}: ", repoKey, e);
                    } finally {
                        IOUtils.closeQuietly(archiveOutputStream);
                        IOUtils.closeQuietly(sink);
                    }
                }
            }
        };
    }
}
