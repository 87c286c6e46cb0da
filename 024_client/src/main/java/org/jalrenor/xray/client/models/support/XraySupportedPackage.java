package org.jalrenor.xray.client.models.support;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file extension (e.g. "jar") or, when file is set, a whole file name (e.g. "maven-metadata.xml") that Xray
 * scans.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class XraySupportedPackage {

    private String extension;
    private boolean file;
}
