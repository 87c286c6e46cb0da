// Stand-in for the server core: a vulnerability of an artifact's component (name, severity, description).
package org.talleto.addon.blackduck;

public class BlackDuckVulnerabilities implements java.io.Serializable {
    private String componentName;
    private String name;
    private String severity;
    private String description;

    public BlackDuckVulnerabilities() {
    }

    public BlackDuckVulnerabilities(String componentName, String name, String severity, String description) {
        this.componentName = componentName;
        this.name = name;
        this.severity = severity;
        this.description = description;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
