package org.jalrenor.metadata.extractor.model;

import java.io.Serializable;

/**
 * One change log entry; the date is in seconds since the epoch.
 */
public class ChangeLog implements Serializable {
    public String author;
    public long date;
    public String text;

    public ChangeLog() {
    }

    public ChangeLog(String author, long date, String text) {
        this.author = author;
        this.date = date;
        this.text = text;
    }
}
