/*
 * Writes tuples as a gzip-compressed Ruby Marshal array in the layout NvpReader reads. write emits
 * an array header with the given count, dumps each tuple as a Ruby array, and then closes the
 * stream. The count must be known before writing and is checked against the entries written.
 * Because write always closes the stream, each writer can write only once.
 */
package org.talleto.addon.gems.index.merge;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.talleto.addon.gems.helpers.RubyHelper;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.jruby.RubyArray;
import org.jruby.runtime.marshal.MarshalStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NvpWriter {
    private static final Logger log = LoggerFactory.getLogger(NvpWriter.class);

    private final MarshalStream marshalStream;
    private final RubyHelper rubyHelper;

    public NvpWriter(RubyHelper rubyHelper, OutputStream outputStream) throws IOException {
        this.rubyHelper = rubyHelper;
        // The final argument is the depth limit that MarshalStream enforces while dumping nested
        // objects.
        marshalStream = new MarshalStream(this.rubyHelper.getRuntime(), new GZIPOutputStream(outputStream), 30);
    }

    public void write(Iterator<NameVersionPlatformTuple> nvpReader, int size) throws IOException {
        //write array header
        marshalStream.writeByte(91);
        marshalStream.writeInt(size);

        int current = 0;
        try {
        while (nvpReader.hasNext()) {
            NameVersionPlatformTuple nvp = nvpReader.next();
            // A null tuple is only logged and is still passed on for conversion.
            if (nvp != null) {
                log.debug("writing to index: {} : {} : {}", nvp.name, nvp.version, nvp.platform);
            } else {
                log.warn("null nvp");
            }
            try {
                RubyArray rubyArray = MetadataTransformHelper.nvpTupleToRuby(rubyHelper, nvp);
                marshalStream.dumpObject(rubyArray);
                current++;
            } catch (IOException e) {
                // can't continue: part of the entry may already have been written to the stream
                log.error("Could not create entry for " + nvp, e);
                throw new RuntimeException("Could not create entry for " + nvp, e);
            }
        }
        } finally {
            // Closing in finally finishes the gzip output even when an entry fails partway.
            marshalStream.close();
        }

        // The check runs after the stream is closed, so a short count is reported only once the
        // output is already complete.
        if (current < size) {
            throw new UnsupportedOperationException("wrong size");
        }
    }
}
