// Stand-in for the server core: what the module view shows of a Go module.
package org.talleto.addon.go;

import java.util.List;

public class GoMetadataInfo {

    private GoInfo goInfo;
    private List<String> goDependencies;

    public GoMetadataInfo() {
    }

    public GoMetadataInfo(GoInfo goInfo, List<String> goDependencies) {
        this.goInfo = goInfo;
        this.goDependencies = goDependencies;
    }

    public GoInfo getGoInfo() {
        return goInfo;
    }
}
