// Stand-in for the server core: the checksum kinds of a stored file.
package org.talleto.checksum;

public enum ChecksumType {
    sha1(40), sha256(64), md5(32);

    private final int length;

    ChecksumType(int length) {
        this.length = length;
    }

    /**
     * The length of the checksum as hex text.
     */
    public int length() {
        return length;
    }
}
