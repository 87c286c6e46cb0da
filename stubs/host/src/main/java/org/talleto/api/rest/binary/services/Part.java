// Stand-in for the server core: a byte range of a binary, from start (inclusive) to end (exclusive).
package org.talleto.api.rest.binary.services;

public class Part {

    private final long start;
    private final long end;

    public Part(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
