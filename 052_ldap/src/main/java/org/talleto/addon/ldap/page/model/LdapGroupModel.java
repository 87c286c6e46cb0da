/*
 * Copies a directory group's name, description and DN into a serializable table row and adds two
 * mutable fields that the page sets later: the import selection flag and the status against
 * existing groups. Equality and hashing use only the immutable name.
 */
package org.talleto.addon.ldap.page.model;

import java.io.Serializable;
import java.util.Objects;

import org.talleto.addon.ldap.LdapGroup;

/**
 * A row of the LDAP groups table: a group found in the directory, whether it is selected for import, and its state
 * against the server's groups.
 */
public class LdapGroupModel implements Serializable {

    public enum Status {
        DOES_NOT_EXIST, IN_ARTIFACTORY, REQUIRES_UPDATE
    }

    private final String groupName;
    private final String description;
    private final String groupDn;
    private boolean selected;
    /**
     * Null until setRequiredUpdate is called; once set, it holds one of the three Status values.
     */
    private Status requiredUpdate;

    /**
     * The group must not be null; its three values are copied here once.
     */
    public LdapGroupModel(LdapGroup group) {
        this.groupName = group.getGroupName();
        this.description = group.getDescription();
        this.groupDn = group.getGroupDn();
    }

    public String getGroupName() {
        return groupName;
    }

    public String getDescription() {
        return description;
    }

    public String getGroupDn() {
        return groupDn;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Status getRequiredUpdate() {
        return requiredUpdate;
    }

    public void setRequiredUpdate(Status requiredUpdate) {
        this.requiredUpdate = requiredUpdate;
    }

    @Override
    public boolean equals(Object o) {
        // Only the name counts, so changing the selection or status never moves a row within a
        // hash set or changes a lookup.
        return o instanceof LdapGroupModel && Objects.equals(groupName, ((LdapGroupModel) o).groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(groupName);
    }
}
