// Stand-in for the server core: a user found in an LDAP directory (its user id and DN).
package org.talleto.api.security.ldap;

public class LdapUser {

    private final String uid;
    private final String dn;

    public LdapUser(String uid, String dn) {
        this.uid = uid;
        this.dn = dn;
    }

    public String getUid() {
        return uid;
    }

    public String getDn() {
        return dn;
    }

    @Override
    public String toString() {
        return uid + " (" + dn + ")";
    }
}
