// Stand-in for the server core: measures how long an operation took.
package org.talleto.util;

public class PerfTimer {

    private final long start = System.nanoTime();
    private long end;

    public void stop() {
        end = System.nanoTime();
    }

    public long elapsedMillis() {
        return ((end == 0 ? System.nanoTime() : end) - start) / 1_000_000;
    }

    @Override
    public String toString() {
        return elapsedMillis() + "ms";
    }
}
