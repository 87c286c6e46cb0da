/*
 * Streams tuples out of a gzip-compressed Ruby Marshal dump that holds one array of [name,
 * version, platform] entries, unmarshalling one entry per step instead of loading the whole array.
 * The constructor consumes the array header to learn the entry count. Iteration then reads that
 * many entries and closes the streams at the end or on failure. A null input stream gives an empty
 * iterator.
 */
package org.talleto.addon.gems.index.merge;

import com.google.common.collect.AbstractIterator;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.talleto.addon.gems.model.NameVersionPlatformTuple;
import org.jruby.Ruby;
import org.jruby.RubyArray;
import org.jruby.runtime.builtin.IRubyObject;
import org.jruby.runtime.marshal.UnmarshalStream;

public class NvpReader extends AbstractIterator<NameVersionPlatformTuple> implements Closeable {

    private final String repoKey;
    private final String path;
    private final UnmarshalStream unmarshalStream;
    private final GZIPInputStream gzipInputStream;
    private final int size;
    private int current;

    public NvpReader(InputStream inputStream, Ruby runtime) throws IOException {
        this("", "", inputStream, runtime);
    }

    public NvpReader(String repoKey, String path, InputStream inputStream, Ruby runtime) throws IOException {
        this.repoKey = repoKey;
        this.path = path;
        if (inputStream != null) {
            gzipInputStream = new GZIPInputStream(inputStream);
            unmarshalStream = new UnmarshalStream(runtime, gzipInputStream, null, false);
            // skip the array type marker
            unmarshalStream.readUnsignedByte();
            // The entry count comes from the array header and bounds the iteration.
            size = unmarshalStream.unmarshalInt();
            // A placeholder registered for the outer array takes the first link slot, so
            // back-references inside entries keep the indices a full unmarshal would give them.
            unmarshalStream.registerLinkTarget(RubyArray.newEmptyArray(runtime));

        } else {
            unmarshalStream = null;
            gzipInputStream = null;
            size = 0;
        }
        current = 0;
    }

    @Override
    protected NameVersionPlatformTuple computeNext() {
        try {
            // The post-increment means that when an entry fails, current holds its 1-based
            // position, and that value is reported in the error message.
            if (current++ < size) {
                IRubyObject rubyObject = unmarshalStream.unmarshalObject();
                return MetadataTransformHelper.rubyToNvpTuple((RubyArray) rubyObject);
            } else {
                // The streams are closed at end of data without any caller action. closeQuietly
                // accepts null streams and repeated closes, so a later call to close by the caller
                // is harmless.
                close();
                return endOfData();
            }
        } catch (Exception e) {
            close();
            throw new RuntimeException(String.format("Could not get next entry. Repo key %s, path %s, current %d", repoKey, path, current), e);
        }
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(unmarshalStream);
        IOUtils.closeQuietly(gzipInputStream);
    }
}
