package org.talleto.addon.yum;

import lombok.Data;

/**
 * Where an RPM comes from: its URL, vendor, packager, build host and source RPM.
 */
@Data
public class MiscRpmMetadata {
    private String url;
    private String vendor;
    private String packager;
    private String buildHost;
    private String sourceRpm;
}
