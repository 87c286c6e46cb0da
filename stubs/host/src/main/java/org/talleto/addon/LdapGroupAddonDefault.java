// Stand-in for the server core: its default (unlicensed) LDAP group add-on, which attaches no groups.
package org.talleto.addon;

import org.springframework.stereotype.Component;

@Component
public class LdapGroupAddonDefault implements LdapGroupAddon {
}
