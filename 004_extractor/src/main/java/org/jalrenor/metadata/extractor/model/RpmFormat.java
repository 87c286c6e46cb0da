/*
 * Serializable result of RpmFormatReader, holding the header byte offsets, the parsed format and
 * the lead's RPM type.
 */
package org.jalrenor.metadata.extractor.model;

import java.io.Serializable;

import org.freecompany.redline.header.RpmType;

public class RpmFormat implements Serializable {
    public int headerStart;
    /**
     * Header start plus header length, one past the header's last byte.
     */
    public int headerEnd;
    public FormatWithType format;
    public RpmType type;
}
