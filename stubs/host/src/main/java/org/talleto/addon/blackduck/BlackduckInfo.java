// Stand-in for the server core: the component of an artifact on the governance server (name, version, ids, homepage, description, link).
package org.talleto.addon.blackduck;

public class BlackduckInfo implements java.io.Serializable {
    private String name;
    private String version;
    private String componentId;
    private String kbComponentId;
    private String kbReleaseId;
    private String homepage;
    private String description;
    private boolean catalogComponent;

    public BlackduckInfo() {
    }

    public BlackduckInfo(String name, String version, String componentId, String kbComponentId, String kbReleaseId, String homepage, String description, boolean catalogComponent) {
        this.name = name;
        this.version = version;
        this.componentId = componentId;
        this.kbComponentId = kbComponentId;
        this.kbReleaseId = kbReleaseId;
        this.homepage = homepage;
        this.description = description;
        this.catalogComponent = catalogComponent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getComponentId() {
        return componentId;
    }

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public String getKbComponentId() {
        return kbComponentId;
    }

    public void setKbComponentId(String kbComponentId) {
        this.kbComponentId = kbComponentId;
    }

    public String getKbReleaseId() {
        return kbReleaseId;
    }

    public void setKbReleaseId(String kbReleaseId) {
        this.kbReleaseId = kbReleaseId;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isCatalogComponent() {
        return catalogComponent;
    }

    public void setCatalogComponent(boolean catalogComponent) {
        this.catalogComponent = catalogComponent;
    }

    private String componentLink;

    public String getComponentLink() {
        return componentLink;
    }

    public void setComponentLink(String componentLink) {
        this.componentLink = componentLink;
    }
}
