// Stand-in for the server core: an LDAP user with the attributes of its entry.
package org.talleto.api.security.ldap;

import javax.naming.directory.Attributes;

public class LdapUserAttributes {

    private final LdapUser ldapUser;
    private final Attributes attributes;

    public LdapUserAttributes(LdapUser ldapUser, Attributes attributes) {
        this.ldapUser = ldapUser;
        this.attributes = attributes;
    }

    public LdapUser getLdapUser() {
        return ldapUser;
    }

    public Attributes getAttributes() {
        return attributes;
    }
}
