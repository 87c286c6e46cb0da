// Stand-in for the server core: its default (unlicensed) LDAP groups web add-on, which offers no group dialogs.
package org.talleto.addon.wicket;

import org.springframework.stereotype.Component;

@Component
public class LdapGroupWebAddonDefault implements LdapGroupWebAddon {
}
