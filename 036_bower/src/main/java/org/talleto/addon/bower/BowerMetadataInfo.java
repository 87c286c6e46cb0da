package org.talleto.addon.bower;

import java.util.List;

import lombok.Data;

/**
 * The metadata view of a Bower package: its bower.json fields, dependencies and main and ignored files.
 */
@Data
public class BowerMetadataInfo {
    private BowerPkgInfo bowerPkgInfo;
    private List<BowerDependencies> bowerDependencies;
    private List<String> mainFiles;
    private List<String> ignoredFiles;
}
