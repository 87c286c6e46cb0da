/*
 * Converts text to and from arrays of 64-bit values. A packed array holds a seed first, then the
 * text's UTF-8 bytes as little-endian 8-byte words, each XORed with the next value of
 * java.util.Random seeded with that seed. The constructor reverses this and toString returns the
 * result. encode goes the other way from a random nonzero seed, emitting the seed and masked words
 * as hex long literals between fixed packed fragments, then an escaped copy of the input. readLong
 * and writeLong must stay mirror images for values to round-trip.
 */
package org.jalrenor.license.provider;

import java.io.UnsupportedEncodingException;
import java.util.Random;

@SuppressWarnings("all")
public final class PackedString {
    /**
     * Coding constant
     */
    private static final String charsetName = new String(new char[]{'U', 'T', 'F', '8'});

    /**
     * Reads up to 8 bytes little-endian, and past the end of data the missing high bytes stay
     * zero. For example, bytes 0x41, 0x42 at offset 0 give 0x4241.
     */
    private static final long readLong(byte[] data, int offset) {
        long result = 0;
        int end = Math.min(data.length, offset + 8);
        for (int i = end; --i >= offset; ) {
            byte data_i = data[i];
            long data_i_Long = ((long) data_i) & 0xFFL;
            result <<= 8;
            result |= data_i_Long;
        }
        return result;
    }

    /**
     * Writes the low byte first and drops bytes beyond the buffer end. The sign-extending shift
     * does no harm because each step keeps only the low 8 bits.
     */
    private static final void writeLong(long data, byte[] buffer, int offset) {
        long shiftingBuffer = data;
        int end = Math.min(buffer.length, offset + 8);
        for (int i = offset; i < end; i++) {
            byte b = (byte) shiftingBuffer;
            buffer[i] = b;
            shiftingBuffer >>= 8;
        }
    }

    public static String encode(String theString) {
        // The constructor truncates at the first NUL, so a NUL in the input could not survive a
        // round trip and such input is refused.
        if (theString.indexOf('\0') != -1) {
            throw new IllegalArgumentException(new PackedString(new long[]{
                    2598583114197433456L, -2532951909540716745L, 1850312903926917213L, -7324743161950196342L, 3319654553699491298L
            }).toString());
        }
        byte[] bytes;
        try {
            bytes = theString.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        Random seeder = new Random();
        long seed;
        do {
            seed = seeder.nextLong();
        } while (seed == 0);
        Random xorer = new Random(seed);
        StringBuffer result = new StringBuffer(new PackedString(new long[]{
                -6733388613909857970L, -557652741307719956L, 563088487624542180L, 5623833171491374716L, -2309350771052518321L, 2627844803624578169L
        }).toString());

        appendHex(result, seed);
        // Emits one masked word per started 8-byte block. A 10-byte string gives two words, the
        // second padded with six zero bytes, and an empty string emits only the seed.
        for (int dataPos = 0, length = bytes.length; dataPos < length; dataPos += 8) {
            long key = xorer.nextLong();
            long cryptNum = readLong(bytes, dataPos);
            result.append(", ");
            cryptNum ^= key;
            appendHex(result, cryptNum);
        }
        result.append(new PackedString(new long[]{
                3426903566703633623L, -2851967657861944394L, 8678768925462458602L, 3688610158019998715L
        }).toString());

        String escapedString;
        {
            String escaping1 =
                    theString.
                            replaceAll(
                                    "\\\\",
                                    new PackedString(new long[]{7866777055383403009L, -5101749501440392498L}).
                                            toString());
            String escaping2 =
                    escaping1.
                            replaceAll(
                                    "\"",
                                    new PackedString(new long[]{-8797265930671803829L, -5738757606858957305L}).
                                            toString()
                            );
            String escaping3 = escaping2;
            escapedString = escaping3;
        }

        result.append(escapedString);
        result.append(new PackedString(new long[]{-4228881123273879289L, 1823585417647083411L}).toString());

        String finalResult = result.toString();
        return finalResult;

    }

    private static final void appendHex(StringBuffer sb, long num) {
        sb.append("0x");
        // toHexString prints the unsigned two's-complement digits, so a negative value prints as
        // 16 hex digits, which with the L suffix is still a valid Java long literal.
        sb.append(Long.toHexString(num).toUpperCase());
        sb.append('L');
    }

    private final String value;

    /**
     * Needs at least the seed element, and a seed-only array yields an empty string.
     */
    public PackedString(long[] xorData) {

        int xorLength = xorData.length;
        byte[] bytesArray = new byte[(xorLength - 1) * 8];

        long seed = xorData[0];
        Random gen = new Random(seed);

        for (int i = 1; i < xorLength; i++) {
            long key = gen.nextLong();
            long xorInt = xorData[i];
            long dataLong = xorInt ^ key;
            writeLong(dataLong, bytesArray, 8 * (i - 1));
        }

        String finalResult;
        try {
            String tempString = new String(bytesArray, charsetName);
            // Zero padding from the last word decodes as NUL characters, which are cut off here.
            int nullIdx = tempString.indexOf(0);
            if (nullIdx != -1) {
                tempString = tempString.substring(0, nullIdx);
            }
            finalResult = tempString;
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        value = finalResult;
    }

    @Override
    public String toString() {
        return value;
    }
}
