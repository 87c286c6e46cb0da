// Stand-in for the maker's binary-store library: an output stream that computes the SHA-1 of what passes through.
package org.jalrenor.storage.binstore.common;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1ChecksumOutputStream extends FilterOutputStream {

    private final MessageDigest digest;
    private String sha1;

    public Sha1ChecksumOutputStream(OutputStream out) {
        super(out);
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void write(int b) throws IOException {
        digest.update((byte) b);
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        digest.update(b, off, len);
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (sha1 == null) {
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            sha1 = hex.toString();
        }
        super.close();
    }

    /**
     * The SHA-1 (hex) of everything written; set once the stream is closed.
     */
    public String getSha1() {
        return sha1;
    }
}
