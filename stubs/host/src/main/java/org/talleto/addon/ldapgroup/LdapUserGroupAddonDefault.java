// Stand-in for the server core: its default (unlicensed) LDAP user-group add-on, which finds and imports no groups.
package org.talleto.addon.ldapgroup;

import org.springframework.stereotype.Component;

@Component
public class LdapUserGroupAddonDefault implements LdapUserGroupAddon {
}
