// Stand-in for the server core: checksums of streams.
package org.talleto.io.checksum;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public abstract class ChecksumUtils {

    /**
     * The SHA-256 (hex) of the stream, which is read to its end and closed.
     */
    public static String calculateSha2(InputStream in) {
        try (InputStream stream = in) {
            return DigestUtils.sha256Hex(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String calculateSha1(InputStream in) {
        try (InputStream stream = in) {
            return DigestUtils.sha1Hex(stream);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
