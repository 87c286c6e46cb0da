/*
 * Holds one directory group as an immutable value: name, description and DN are set once in the
 * constructor and only read after that, while equality, hashing and the text form use the name
 * alone.
 */
package org.talleto.addon.ldap;

import java.util.Objects;

/**
 * A group found in an LDAP directory. Two groups are the same group when their names are equal.
 */
public class LdapGroup {

    private final String groupName;
    private final String description;
    private final String groupDn;

    public LdapGroup(String groupName, String description, String groupDn) {
        this.groupName = groupName;
        this.description = description;
        this.groupDn = groupDn;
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

    @Override
    public boolean equals(Object o) {
        // A null name equals only another null name; because DN and description are ignored, a
        // HashSet keeps the first of two same-named groups read from different DNs.
        return o instanceof LdapGroup && Objects.equals(groupName, ((LdapGroup) o).groupName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(groupName);
    }

    @Override
    public String toString() {
        return groupName;
    }
}
