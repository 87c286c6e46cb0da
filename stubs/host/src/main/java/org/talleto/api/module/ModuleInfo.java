// Stand-in for the server core: the module (organisation, name, revision) of a file by its repository's layout.
package org.talleto.api.module;

public class ModuleInfo {

    private final String organization;
    private final String module;
    private final String baseRevision;
    private final String folderIntegrationRevision;
    private final String fileIntegrationRevision;
    private final String classifier;
    private final String ext;

    public ModuleInfo(String module, String baseRevision, String integration) {
        this(null, module, baseRevision, integration, integration, null, null);
    }

    ModuleInfo(String organization, String module, String baseRevision, String folderIntegrationRevision,
            String fileIntegrationRevision, String classifier, String ext) {
        this.organization = organization;
        this.module = module;
        this.baseRevision = baseRevision;
        this.folderIntegrationRevision = folderIntegrationRevision;
        this.fileIntegrationRevision = fileIntegrationRevision;
        this.classifier = classifier;
        this.ext = ext;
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
        return folderIntegrationRevision != null || fileIntegrationRevision != null;
    }

    public String getOrganization() {
        return organization;
    }

    public String getModule() {
        return module;
    }

    public String getBaseRevision() {
        return baseRevision;
    }

    public String getFolderIntegrationRevision() {
        return folderIntegrationRevision;
    }

    public String getFileIntegrationRevision() {
        return fileIntegrationRevision;
    }

    public String getClassifier() {
        return classifier;
    }

    public String getExt() {
        return ext;
    }
}
