/*
 * Parses the leading sections of an RPM artifact. read opens the artifact's stream, passes it to
 * wrapStreamAndRead and disposes the artifact in a finally block. wrapStreamAndRead wraps the
 * stream in a SafeReadableChannelWrapper, lets getRpmFormat parse the lead, signature and header
 * through it, and then drains the remaining bytes. getRpmFormat uses the wrapper's start and
 * finish keys to work out where the header section starts and ends, and returns those offsets with
 * the parsed format and the lead's type.
 */
package org.jalrenor.metadata.extractor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.freecompany.redline.ChannelWrapper;
import org.freecompany.redline.ReadableChannelWrapper;
import org.freecompany.redline.header.AbstractHeader;
import org.freecompany.redline.header.Header;
import org.freecompany.redline.header.Signature;
import org.jalrenor.metadata.api.PackageMetadataReader;
import org.jalrenor.metadata.extractor.api.RpmArtifact;
import org.jalrenor.metadata.extractor.model.FormatWithType;
import org.jalrenor.metadata.extractor.model.RpmFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpmFormatReader implements PackageMetadataReader<RpmFormat, RpmArtifact> {
    private final static Logger log = LoggerFactory.getLogger(RpmFormatReader.class);

    @Override
    public RpmFormat read(RpmArtifact artifact) throws IOException {
        String relativePath = artifact.getRelativePath();
        log.debug("Preparing to read the RPM format content from artifact '{}' with size '{}' and SHA-1 '{}'",
                relativePath, artifact.getSize(), artifact.getSha1());

        try (InputStream data = artifact.getStream()) {
            // A missing stream yields null rather than an exception, and the finally block still
            // disposes the artifact.
            if (data == null) {
                return null;
            }
            return wrapStreamAndRead(relativePath, data);
        } finally {
            // Try-with-resources closes the stream before this finally block runs, so disposal
            // always follows closing.
            artifact.dispose();
        }
    }

    private RpmFormat wrapStreamAndRead(String relativePath, InputStream data) throws IOException {
        try (ReadableChannelWrapper channelWrapper = new SafeReadableChannelWrapper(Channels.newChannel(data))) {
            RpmFormat rpmFormat = getRpmFormat(channelWrapper);
            // consume whole stream
            try {
                // Reads past the header to the end of the stream and discards the payload. A
                // failure here is only traced, so the header that was already parsed is still
                // returned.
                IOUtils.copy(data, new NullOutputStream());
            } catch (Exception e) {
                log.trace("Failed to fully consume incoming stream for artifact " + relativePath, e);
            }

            log.debug("Finished reading the artifact '{}' for RPM metadata", relativePath);
            return rpmFormat;
        }
    }

    /**
     * Reads the lead, signature and header sections and records where the header starts and ends.
     */
    private RpmFormat getRpmFormat(ReadableChannelWrapper channelWrapper) throws IOException {
        log.trace("Extracting the RPM format content");
        RpmFormat rpmFormat = new RpmFormat();
        FormatWithType format = new FormatWithType();

        // Start tracking the header offset.
        ChannelWrapper.Key<Integer> headerStartKey = channelWrapper.start();

        // Read the lead.
        ChannelWrapper.Key<Integer> lead = channelWrapper.start();
        format.getLead().read(channelWrapper);
        log.trace("Lead ended at '" + channelWrapper.finish(lead) + "'.");

        ChannelWrapper.Key<Integer> signature = channelWrapper.start();
        int count = format.getSignature().read(channelWrapper);
        AbstractHeader.Entry<?> sigEntry = format.getSignature().getEntry(Signature.SignatureTag.SIGNATURES);
        // The count taken from bytes 8 to 11 of the SIGNATURES entry only feeds the trace message
        // below, and a missing entry gives 0.
        int expected = sigEntry == null ? 0 : ByteBuffer.wrap((byte[]) sigEntry.getValues(), 8, 4).getInt() / -16;
        log.trace("Signature ended at '" + channelWrapper.finish(signature) + "' and contained '" + count + "' headers (expected '" + expected + "').");

        // normal header section starts
        Integer headerStartPos = channelWrapper.finish(headerStartKey);
        // headerStartKey was started before the lead was read, so this value is the lead and
        // signature byte count: a 96-byte lead plus a 200-byte signature gives 296.
        format.getHeader().setStartPos(headerStartPos);

        // normal header section starts
        ChannelWrapper.Key<Integer> headerKey = channelWrapper.start();
        count = format.getHeader().read(channelWrapper);
        AbstractHeader.Entry<?> immutableEntry = format.getHeader().getEntry(Header.HeaderTag.HEADERIMMUTABLE);
        expected = immutableEntry == null ? 0 : ByteBuffer.wrap((byte[]) immutableEntry.getValues(), 8, 4).getInt() / -16;


        Integer headerLength = channelWrapper.finish(headerKey);
        // headerLength counts the bytes read since headerKey started, so the end offset is start
        // plus length: 296 plus a 1000-byte header gives 1296.
        format.getHeader().setEndPos(headerStartPos + headerLength);
        log.trace("Header ended at '" + headerLength + " and contained '" + count + "' headers (expected '" + expected + "').");

        rpmFormat.headerStart = headerStartPos;
        rpmFormat.headerEnd = headerStartPos + headerLength;
        rpmFormat.format = format;
        // getLead returns the same LeadWithType instance that read the lead above, so the type
        // comes from this artifact's lead.
        rpmFormat.type = rpmFormat.format.getLead().getType();

        log.trace("Finished extracting the RPM format content");
        return rpmFormat;
    }

}
