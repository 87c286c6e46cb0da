package org.jalrenor.repomd.conan.v2.index;

public abstract class ConanIndexConstants {

    /**
     * Name of the Conan revisions index file
     */
    public static final String INDEX_FILE = "index.json";

    /**
     * Joda pattern for index timestamps. Z appends the numeric zone offset, such as +0000.
     */
    public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static final String TIMESTAMP_FILE = ".timestamp";

    ConanIndexConstants() {}
}
