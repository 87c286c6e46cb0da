package org.talleto.addon.sso.page.config.security.crowd;

import java.io.Serializable;
import java.util.Objects;

/**
 * A Crowd group as the group table shows it: whether the server has it already (as an external group) and whether it
 * is picked for import. Two are the same group when their names are.
 */
public class CrowdGroup implements Serializable {

    private final String groupName;
    private final String description;
    private boolean existsInArtifactory;
    private boolean importIntoArtifactory;

    public CrowdGroup(String groupName, String description) {
        this.groupName = groupName;
        this.description = description;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public boolean isExistsInArtifactory() {
        return existsInArtifactory;
    }

    public void setExistsInArtifactory(boolean existsInArtifactory) {
        this.existsInArtifactory = existsInArtifactory;
    }

    public boolean isImportIntoArtifactory() {
        return importIntoArtifactory;
    }

    public void setImportIntoArtifactory(boolean importIntoArtifactory) {
        this.importIntoArtifactory = importIntoArtifactory;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CrowdGroup && Objects.equals(groupName, ((CrowdGroup) o).groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(groupName);
    }
}
