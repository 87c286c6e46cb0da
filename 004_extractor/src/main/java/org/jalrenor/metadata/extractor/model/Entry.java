package org.jalrenor.metadata.extractor.model;

import java.io.Serializable;

/**
 * One provides/requires/conflicts/obsoletes entry: name, comparison flags (EQ, LT, LE, GT, GE, or null when no
 * version is given), epoch, version, release, and whether it is a pre-install requirement.
 */
public class Entry implements Serializable {
    public String name;
    public String flags;
    public String epoch;
    public String version;
    public String release;
    public boolean pre;

    public Entry() {
    }

    public Entry(String name, String flags, String epoch, String version, String release, boolean pre) {
        this.name = name;
        this.flags = flags;
        this.epoch = epoch;
        this.version = version;
        this.release = release;
        this.pre = pre;
    }
}
