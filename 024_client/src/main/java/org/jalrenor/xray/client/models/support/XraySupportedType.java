package org.jalrenor.xray.client.models.support;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A repository type and the extensions and file names of it that Xray scans.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class XraySupportedType {

    private String type;
    private List<XraySupportedPackage> extensions;
}
