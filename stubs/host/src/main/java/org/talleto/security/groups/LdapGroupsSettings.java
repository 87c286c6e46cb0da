// Stand-in for the server core: the current user's groups from the LDAP group setting of that name.
package org.talleto.security.groups;

public class LdapGroupsSettings implements RealmAwareGroupsSettings {

    public String ldapGroupSettingsName;
}
