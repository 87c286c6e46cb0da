// Stand-in for the maker's binary-store library: a checksum kind (algorithm and the length of its hex form).
package org.jalrenor.storage.binstore.utils;

public enum Checksum {
    SHA1("SHA-1", 40), SHA2("SHA-256", 64), MD5("MD5", 32);

    private final String algorithm;
    private final int length;

    Checksum(String algorithm, int length) {
        this.algorithm = algorithm;
        this.length = length;
    }

    public static Checksum sha1() {
        return SHA1;
    }

    public static Checksum sha2() {
        return SHA2;
    }

    public static Checksum md5() {
        return MD5;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * The length of the checksum's hex form.
     */
    public int getLength() {
        return length;
    }
}
