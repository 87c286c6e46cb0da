// Stand-in for the server core: checksums of streams.
package org.talleto.io.checksum;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.jalrenor.security.util.Pair;
import org.talleto.checksum.ChecksumInfo;
import org.talleto.checksum.ChecksumType;
import org.talleto.checksum.ChecksumsInfo;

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

    /**
     * The checksum (hex) of the given kind of the stream, which is read to its end and closed.
     */
    public static String getChecksum(InputStream in, ChecksumType type) {
        return getSizeAndChecksumsInfo(in, type).getSecond().getChecksums().iterator().next().getActual();
    }

    /**
     * The checksum (hex) of the first length bytes of the stream, which stays open for the rest to be read.
     */
    public static String getPartialChecksum(InputStream in, long length, ChecksumType type) {
        MessageDigest digest = DigestUtils.getDigest(type == ChecksumType.sha1 ? "SHA-1"
                : type == ChecksumType.sha256 ? "SHA-256" : "MD5");
        try {
            IOUtils.copyLarge(new DigestInputStream(in, digest), org.apache.commons.io.output.NullOutputStream.INSTANCE,
                    0, length);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Hex.encodeHexString(digest.digest());
    }

    /**
     * All the checksums of the stream, which is read to its end and closed.
     */
    public static ChecksumsInfo getChecksumsInfo(InputStream in) throws IOException {
        try {
            return getSizeAndChecksumsInfo(in, ChecksumType.values()).getSecond();
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /**
     * The length of the stream and its checksums of the given kinds; the stream is read to its end and closed.
     */
    public static Pair<Long, ChecksumsInfo> getSizeAndChecksumsInfo(InputStream in, ChecksumType... types) {
        Map<ChecksumType, MessageDigest> digests = new EnumMap<>(ChecksumType.class);
        for (ChecksumType type : types) {
            digests.put(type, DigestUtils.getDigest(type == ChecksumType.sha1 ? "SHA-1"
                    : type == ChecksumType.sha256 ? "SHA-256" : "MD5"));
        }
        long size;
        try (InputStream stream = in) {
            InputStream digesting = stream;
            for (MessageDigest digest : digests.values()) {
                digesting = new DigestInputStream(digesting, digest);
            }
            size = IOUtils.consume(digesting);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ChecksumsInfo info = new ChecksumsInfo();
        digests.forEach((type, digest) -> info.getChecksums()
                .add(new ChecksumInfo(type, null, Hex.encodeHexString(digest.digest()))));
        return new Pair<>(size, info);
    }

    /**
     * The length of the rest of the stream and all its checksums; the stream is read to its end and left open.
     */
    public static Pair<Long, ChecksumsInfo> getSizeAndChecksumsInfoWithoutClosingIS(InputStream in) throws IOException {
        try {
            return getSizeAndChecksumsInfo(org.apache.commons.io.input.CloseShieldInputStream.wrap(in),
                    ChecksumType.values());
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
