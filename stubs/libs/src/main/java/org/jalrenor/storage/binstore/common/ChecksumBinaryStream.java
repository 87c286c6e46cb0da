// Stand-in for the maker's binary-store library: an incoming binary whose SHA-1, SHA-256, MD5 and length are computed as it is read.
package org.jalrenor.storage.binstore.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;

public class ChecksumBinaryStream implements BinaryStream {

    private final DigestingStream stream;
    private final Map<String, String> headers;

    public ChecksumBinaryStream(InputStream in) {
        this(in, null);
    }

    public ChecksumBinaryStream(InputStream in, Map<String, String> headers) {
        this.stream = new DigestingStream(in);
        this.headers = headers == null ? new HashMap<>() : headers;
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    /**
     * The checksums and length of what was read so far (of the whole content once it is read to the end).
     */
    @Override
    public BinaryElement getBinaryElement() {
        return new BinaryElementImpl(getSha1(), getSha2(), getMd5(), getLength());
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String getSha1() {
        return stream.hex(0);
    }

    @Override
    public String getSha2() {
        return stream.hex(1);
    }

    @Override
    public String getMd5() {
        return stream.hex(2);
    }

    @Override
    public long getLength() {
        return stream.length;
    }

    @Override
    public void close() throws IOException {
        getStream().close();
    }

    private static class DigestingStream extends FilterInputStream {

        private final MessageDigest[] digests;
        private final String[] results = new String[3];
        private long length;

        DigestingStream(InputStream in) {
            super(in);
            try {
                digests = new MessageDigest[]{MessageDigest.getInstance("SHA-1"),
                        MessageDigest.getInstance("SHA-256"), MessageDigest.getInstance("MD5")};
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                update(new byte[]{(byte) b}, 0, 1);
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int read = super.read(b, off, len);
            if (read > 0) {
                update(b, off, read);
            }
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            // skipped bytes must count too: read them
            byte[] buffer = new byte[8192];
            long skipped = 0;
            while (skipped < n) {
                int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
                if (read < 0) {
                    break;
                }
                skipped += read;
            }
            return skipped;
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        private synchronized void update(byte[] b, int off, int len) {
            for (MessageDigest digest : digests) {
                digest.update(b, off, len);
            }
            length += len;
            results[0] = results[1] = results[2] = null;
        }

        synchronized String hex(int index) {
            if (results[index] == null) {
                try {
                    // digest a copy: more may still be read
                    byte[] hash = ((MessageDigest) digests[index].clone()).digest();
                    StringBuilder hex = new StringBuilder();
                    for (byte b : hash) {
                        hex.append(String.format("%02x", b));
                    }
                    results[index] = hex.toString();
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return results[index];
        }
    }
}
