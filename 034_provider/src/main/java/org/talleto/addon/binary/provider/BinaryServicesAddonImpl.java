/*
 * Serves binaries found by SHA-256 checksum: as a whole stream, as one byte range, or as several
 * ranges copied from a caller-supplied stream to an output stream. A checksum search yields
 * repository paths, and one of them is opened as a resource stream handle. Range extraction only
 * moves forward through the stream. It skips the gap before each range and copies the range's
 * bytes through one shared 20 KB buffer. Search and read failures surface as not-found or
 * bad-request REST exceptions.
 */
package org.talleto.addon.binary.provider;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.talleto.api.rest.binary.services.Part;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.artifact.ChecksumSearchControls;
import org.talleto.api.search.exception.InvalidChecksumException;
import org.talleto.checksum.ChecksumType;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.jalrenor.storage.binstore.ifc.SkippableInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BinaryServicesAddonImpl implements BinaryProviderApiAddon {
    private static final Logger log = LoggerFactory.getLogger(BinaryServicesAddonImpl.class);
    /**
     * Scratch buffer size, 20480 bytes; also the limit that separates full-buffer reads from a
     * final partial read.
     */
    private static final int BUFFER_SIZE = 1024 * 20;

    @Autowired
    private SearchService searchService;
    @Autowired
    InternalRepositoryService internalRepositoryService;

    @Override
    public InputStream getBinaryBySha256(String sh256) {
        return getInputStreamHandleBySha256(sh256).getInputStream();
    }

    @Override
    public InputStream getBinaryPartBySha256(String sha256, long start, long end) {
        // Ranges include start and exclude end, so end minus start bytes are returned and start
        // equal to end yields an empty stream.
        if (start > end) {
            throw new BadRequestException("Start can not be larger than end");
        }

        ResourceStreamHandle streamHandle = getInputStreamHandleBySha256(sha256);

        try {
            // skipFully throws IOException if the stream ends before start; the handle is then
            // closed and the error reported as a bad request.
            ByteStreams.skipFully(streamHandle.getInputStream(), start);
            // Wraps the stream that was just advanced, so the caller reads at most end minus start
            // bytes from the range start.
            return ByteStreams.limit(streamHandle.getInputStream(), end - start);
        } catch (IOException e) {
            IOUtils.closeQuietly(streamHandle);
            log.debug("Exception when getting binary part",e);
            throw new BadRequestException("Bad chunk size");
        }
    }

    /**
     * Resolves the checksum through search: an empty result gives NotFoundException and a
     * malformed checksum gives BadRequestException. When several paths match, whichever the set
     * iterator yields first is opened.
     */
    private ResourceStreamHandle getInputStreamHandleBySha256(String sha256) {
        ChecksumSearchControls csControls = new ChecksumSearchControls();
        csControls.addChecksum(ChecksumType.sha256, sha256);
        Set<RepoPath> results;
        try {
            results = searchService.searchArtifactsByChecksum(csControls);
            if (results.isEmpty()) {
                throw new NotFoundException("Could not find binary by checksum");
            }
            RepoPath path = results.iterator().next();
            return internalRepositoryService.getResourceStreamHandle(path);
        } catch (InvalidChecksumException e) {
            log.debug("Exception when getting stream handle",e);
            throw new BadRequestException("Request's checksum is not valid");
        }
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void getBinaryPartsBySha256(String sha256, List<Part> ranges, InputStream inputStream, OutputStream outputStream) {
        byte[] buffer = new byte[BUFFER_SIZE];

        // streams that aren't a SkippableInputStream are assumed to support skipping
        boolean skippable = !(inputStream instanceof SkippableInputStream) || ((SkippableInputStream)inputStream).isSkippable();

        try {
            // location counts the bytes consumed so far, so each part must start at or after the
            // previous part's end. For parts 10–20 and 30–35 the loop skips 10, copies 10, reaches
            // 20, then skips 10 and copies 5.
            long location = 0;
            for (Part part : ranges) {
                long toSkip = part.getStart() - location;
                skip(inputStream, buffer, toSkip, skippable);
                location += toSkip;
                long bytesLeftToRead = part.getEnd() - part.getStart();
                copyUsingBuffer(inputStream, outputStream, buffer, bytesLeftToRead);
                location += part.getEnd() - part.getStart();
            }
        } catch (Exception e) {
            log.error("Exception when getting parts",e);
            throw new BadRequestException("Bad chunk size");
        }finally {
            // Both streams are closed whether copying succeeded or failed.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Copies exactly bytesToCopy bytes. It uses full-buffer reads while more than a buffer
     * remains, then reads capped at the remainder so no byte past the range is consumed. For 50000
     * bytes, two 20480-byte reads leave 9040 for the second loop.
     */
    private void copyUsingBuffer(InputStream inputStream, OutputStream outputStream, byte[] buffer, long bytesToCopy) throws IOException {
        int bytesRead;
        while (bytesToCopy > BUFFER_SIZE) {
            bytesRead = inputStream.read(buffer);
            if (bytesRead <= 0) {
                throw new IllegalStateException("could not read stream");
            }
            outputStream.write(buffer, 0, bytesRead);
            bytesToCopy -= bytesRead;
        }
        while (bytesToCopy > 0) {
            // The int cast cannot overflow here, because bytesToCopy is at most BUFFER_SIZE.
            bytesRead = inputStream.read(buffer, 0, (int) bytesToCopy);
            if (bytesRead <= 0) {
                throw new IllegalStateException("could not read stream");
            }
            outputStream.write(buffer, 0, bytesRead);
            bytesToCopy -= bytesRead;
        }
    }

    /**
     * Skip bytes from the input stream
     */
    private void skip(InputStream inputStream, byte[] buffer, long bytesToSkip, boolean skippable) throws IOException {
        // skip may move fewer bytes than asked, or none when skipping is disabled; the shortfall
        // is read and discarded through the buffer.
        long skipped = skippable ? inputStream.skip(bytesToSkip) : 0;
        long leftToSkip = bytesToSkip - skipped;
        int bytesRead = 0;
        while (leftToSkip > BUFFER_SIZE) {
            bytesRead = inputStream.read(buffer, 0, BUFFER_SIZE);
            // A read returning zero or -1 before the gap is consumed means the stream is shorter
            // than the requested offset.
            if (bytesRead <= 0) {
                throw new IllegalStateException("could not read stream");
            }
            leftToSkip -= bytesRead;
        }
        while (leftToSkip > 0) {
            bytesRead = inputStream.read(buffer, 0, (int) leftToSkip);
            if (bytesRead <= 0) {
                throw new IllegalStateException("could not read stream");
            }
            leftToSkip -= bytesRead;
        }
    }
}
