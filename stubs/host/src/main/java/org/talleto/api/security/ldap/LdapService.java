// Stand-in for the server core: the LDAP user lookups.
package org.talleto.api.security.ldap;

import org.talleto.descriptor.security.ldap.LdapSetting;

public interface LdapService {

    /**
     * The user of that name in the directory of the setting, null when the search finds none.
     */
    LdapUser getDnFromUserName(LdapSetting ldapSetting, String userName);

    /**
     * The user of that name with its entry's attributes, null when the search finds none.
     */
    LdapUserAttributes getUserWithAttributesFromDn(LdapSetting ldapSetting, String userName);
}
