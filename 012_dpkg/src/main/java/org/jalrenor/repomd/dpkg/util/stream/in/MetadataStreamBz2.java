package org.jalrenor.repomd.dpkg.util.stream.in;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * The bzip2 form of an index (Packages.bz2 from Packages), compressed as it is read.
 */
public class MetadataStreamBz2 extends CompressingInputStream {

    public MetadataStreamBz2(InputStream source) throws IOException {
        super(source);
    }

    @Override
    protected OutputStream compressor(OutputStream target) throws IOException {
        return new BZip2CompressorOutputStream(target);
    }
}
