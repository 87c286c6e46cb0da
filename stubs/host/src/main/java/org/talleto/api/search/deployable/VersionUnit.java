// Stand-in for the server core: a version of a module, with the folders that hold it.
package org.talleto.api.search.deployable;

import org.talleto.api.module.ModuleInfo;

public class VersionUnit {

    private final ModuleInfo moduleInfo;

    public VersionUnit(ModuleInfo moduleInfo) {
        this.moduleInfo = moduleInfo;
    }

    public ModuleInfo getModuleInfo() {
        return moduleInfo;
    }
}
