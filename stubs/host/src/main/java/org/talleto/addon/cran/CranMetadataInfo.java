// Stand-in for the server core: what the package view shows of an R package (its fields, Depends, Imports, Suggests).
package org.talleto.addon.cran;

import java.util.List;

public class CranMetadataInfo {

    private final CranInfo cranInfo;
    private final List<CranDependencyMetadataInfo> dependencies;
    private final List<CranDependencyMetadataInfo> imports;
    private final List<CranDependencyMetadataInfo> suggests;

    public CranMetadataInfo(CranInfo cranInfo, List<CranDependencyMetadataInfo> dependencies,
            List<CranDependencyMetadataInfo> imports, List<CranDependencyMetadataInfo> suggests) {
        this.cranInfo = cranInfo;
        this.dependencies = dependencies;
        this.imports = imports;
        this.suggests = suggests;
    }

    public CranInfo getCranInfo() {
        return cranInfo;
    }

    public List<CranDependencyMetadataInfo> getDependencies() {
        return dependencies;
    }

    public List<CranDependencyMetadataInfo> getImports() {
        return imports;
    }

    public List<CranDependencyMetadataInfo> getSuggests() {
        return suggests;
    }
}
