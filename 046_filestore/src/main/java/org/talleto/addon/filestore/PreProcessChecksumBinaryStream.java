/*
 * Computes the MD5 and SHA-1 of a file up front, then opens a stream over the same file, so the
 * checksums and length are known before any byte is read from the stream. The values are fixed at
 * construction, so later changes to the file do not show in them.
 */
package org.talleto.addon.filestore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.talleto.checksum.ChecksumType;
import org.talleto.io.checksum.Checksum;
import org.talleto.io.checksum.Checksums;
import org.talleto.storage.binstore.binary.providers.base.BinaryStream;

public class PreProcessChecksumBinaryStream implements BinaryStream {

    private final long length;
    private FileInputStream in;
    private String md5;
    private String sha1;
    private File file;

    public PreProcessChecksumBinaryStream(File file) throws FileNotFoundException {
        try {
            this.file = file;
            // The file is read in full here, and the results are used by position: index 0 is
            // taken as MD5 and index 1 as SHA-1, matching the order of the requested types.
            Checksum[] calculate = Checksums.calculate(file,
                    new ChecksumType[]{ChecksumType.md5, ChecksumType.sha1});
            md5 = calculate[0].getChecksum();
            sha1 = calculate[1].getChecksum();

            in = new FileInputStream(file);
            length = file.length();
        } catch (IOException e) {
            // Any IOException, including a missing file, reaches the caller as an unchecked
            // exception.
            throw new RuntimeException("Failed to initialize the FileWrappingInputStream", e);
        }
    }

    @Override
    public String getSha1() {
        return sha1;
    }

    @Override
    public String getMd5() {
        return md5;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public InputStream getStream() {
        return in;
    }

    @Override
    public void close() throws IOException {
        IOUtils.closeQuietly(in);
    }

    public File getFile() {
        return file;
    }
}
