// Stand-in for the server core: the ways an LDAP group setting finds a user's groups.
package org.talleto.descriptor.security.ldap.group;

public enum LdapGroupPopulatorStrategies {
    STATIC("static"), DYNAMIC("dynamic"), HIERARCHICAL("hierarchical");

    private final String type;

    LdapGroupPopulatorStrategies(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
