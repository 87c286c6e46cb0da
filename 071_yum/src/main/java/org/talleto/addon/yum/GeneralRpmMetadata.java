package org.talleto.addon.yum;

import lombok.Data;

/**
 * The general fields of an RPM; the build date is already formatted.
 */
@Data
public class GeneralRpmMetadata {
    private String name;
    private String version;
    private String release;
    private int epoch;
    private String buildDate;
    private long size;
    private String summary;
}
