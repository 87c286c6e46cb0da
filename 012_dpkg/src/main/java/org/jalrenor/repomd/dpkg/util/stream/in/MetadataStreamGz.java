package org.jalrenor.repomd.dpkg.util.stream.in;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The gzip form of an index (Packages.gz from Packages), compressed as it is read.
 */
public class MetadataStreamGz extends CompressingInputStream {

    public MetadataStreamGz(InputStream source) throws IOException {
        super(source);
    }

    @Override
    protected OutputStream compressor(OutputStream target) throws IOException {
        return new GZIPOutputStream(target);
    }
}
