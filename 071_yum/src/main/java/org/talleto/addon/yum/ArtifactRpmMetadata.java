package org.talleto.addon.yum;

import java.util.List;

import lombok.Data;

/**
 * The details of one RPM as the UI and the REST API show them: general and misc fields, the description, the change
 * log and the provides/requires/conflicts/obsoletes entries.
 */
@Data
public class ArtifactRpmMetadata {
    private String description;
    private GeneralRpmMetadata generalRpmMetadata;
    private MiscRpmMetadata miscRpmMetadata;
    private List<MetadataChangeLog> changeLogs;
    private List<MetadataEntry> provide;
    private List<MetadataEntry> require;
    private List<MetadataEntry> conflict;
    private List<MetadataEntry> obsolete;
}
