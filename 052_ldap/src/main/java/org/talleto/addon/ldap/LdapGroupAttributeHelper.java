package org.talleto.addon.ldap;

import org.apache.commons.lang.StringUtils;

/**
 * Reads the LDAP parts of an imported group: its DN from the realm attributes
 * ("ldapGroupName=...;groupsStrategy=...;groupDn=..."), and a group name from a DN.
 */
public abstract class LdapGroupAttributeHelper {

    private static final String GROUP_DN = "groupDn=";

    /**
     * The DN after "groupDn=" (the last attribute, so it may hold ';'), or "" when there is none.
     */
    public static String getDnFromRealmAttributes(String realmAttributes) {
        if (StringUtils.isBlank(realmAttributes)) {
            return "";
        }
        int start = realmAttributes.indexOf(GROUP_DN);
        return start == -1 ? "" : realmAttributes.substring(start + GROUP_DN.length());
    }

    /**
     * The value of the DN's first RDN ("devs" of "cn=devs,ou=groups"); a name without '=' as it is.
     */
    public static String extractGroupNameFromDn(String groupDn) {
        int equals = groupDn.indexOf('=');
        if (equals == -1) {
            return groupDn;
        }
        int comma = groupDn.indexOf(',', equals);
        return comma == -1 ? groupDn.substring(equals + 1) : groupDn.substring(equals + 1, comma);
    }
}
