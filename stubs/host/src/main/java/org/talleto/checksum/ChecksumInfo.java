// Stand-in for the server core: one checksum of a stored file, as the client gave it (original) and as computed.
package org.talleto.checksum;

public class ChecksumInfo {

    private final ChecksumType type;
    private final String original;
    private final String actual;

    public ChecksumInfo(ChecksumType type, String original, String actual) {
        this.type = type;
        this.original = original;
        this.actual = actual;
    }

    public ChecksumType getType() {
        return type;
    }

    public String getOriginal() {
        return original;
    }

    public String getActual() {
        return actual;
    }
}
