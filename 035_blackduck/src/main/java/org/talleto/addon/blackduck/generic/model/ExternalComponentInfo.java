/*
 * Serializable bean for a provider's component. The licence and vulnerability lists start as empty
 * ArrayLists, and their getters return those live lists, so callers can add to them in place. The
 * list setters replace the list outright and accept null. The catalogComponent flag has two
 * setters that write the same field.
 */
package org.talleto.addon.blackduck.generic.model;

/**
 * A component as the provider knows it (catalog or knowledge base); no licences or vulnerabilities until found.
 */
public class ExternalComponentInfo implements java.io.Serializable {
    private String name;
    private String version;
    /**
     * Kept separately from kbComponentId and kbReleaseId; each is set on its own, and none of them
     * is derived from the others.
     */
    private String componentId;
    private String kbComponentId;
    private String kbReleaseId;
    private String homepage;
    private String description;
    private boolean catalogComponent;
    /**
     * Starts empty, so a component with no licences found reads as an empty list rather than null.
     */
    private java.util.List<String> licenses = new java.util.ArrayList<>();
    /**
     * Starts empty in the same way as licenses.
     */
    private java.util.List<ExternalComponentVulnerability> vulnerabilities = new java.util.ArrayList<>();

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

    public java.util.List<String> getLicenses() {
        return licenses;
    }

    public void setLicenses(java.util.List<String> licenses) {
        this.licenses = licenses;
    }

    public java.util.List<ExternalComponentVulnerability> getVulnerabilities() {
        return vulnerabilities;
    }

    public void setVulnerabilities(java.util.List<ExternalComponentVulnerability> vulnerabilities) {
        this.vulnerabilities = vulnerabilities;
    }

    /**
     * Writes the same field as setCatalogComponent.
     */
    public void setIsCatalogComponent(boolean catalogComponent) {
        this.catalogComponent = catalogComponent;
    }
}
