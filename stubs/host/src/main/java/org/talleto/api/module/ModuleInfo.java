// Stand-in for the server core: the module (organisation, name, revision) of a file by its repository's layout.
package org.talleto.api.module;

public class ModuleInfo {

    private final String module;
    private final String baseRevision;
    private final String integration;

    public ModuleInfo(String module, String baseRevision, String integration) {
        this.module = module;
        this.baseRevision = baseRevision;
        this.integration = integration;
    }

    /**
     * A module with a name and a revision.
     */
    public boolean isValid() {
        return module != null && baseRevision != null;
    }

    /**
     * An integration (prerelease) revision.
     */
    public boolean isIntegration() {
        return integration != null;
    }
}
