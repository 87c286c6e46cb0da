/*
 * Maps one LDAP directory entry to an LdapGroup. It reads the group name and the description from
 * the attribute names configured in LdapGroupSetting, and takes the DN from the entry's full name.
 */
package org.talleto.addon.ldap.mapper;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.ldap.LdapGroup;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.AbstractContextMapper;

public class GroupContextMapper extends AbstractContextMapper {
    private static final Logger log = LoggerFactory.getLogger(GroupContextMapper.class);

    private LdapGroupSetting ldapGroupSetting;

    public GroupContextMapper(LdapGroupSetting ldapGroupSetting) {
        this.ldapGroupSetting = ldapGroupSetting;
    }

    @Override
    protected LdapGroup doMapFromContext(DirContextOperations ctx) {
        String groupNameAttribute = ldapGroupSetting.getGroupNameAttribute();
        String descriptionAttribute = ldapGroupSetting.getDescriptionAttribute();
        String groupDn = ctx.getNameInNamespace();
        log.debug("Mapping group '{}' from LDAP with group attribute '{}' and description attribute '{}'",
                groupDn, groupNameAttribute, descriptionAttribute);
        // Both attribute names come from the settings, so a misconfigured name attribute yields a
        // null groupName and the placeholder result below.
        String groupName = ctx.getStringAttribute(groupNameAttribute);
        String description = ctx.getStringAttribute(descriptionAttribute);
        // Callers receive a placeholder group with three empty strings, never null, when the name
        // attribute is missing or blank.
        if (StringUtils.isBlank(groupName)) {
            //ldap group name was not found
            return new LdapGroup("", "", "");
        }

        // The name is lowercased, so "Devs" maps to "devs". The description is passed as read and
        // may be null if the entry lacks that attribute.
        return new LdapGroup(groupName.toLowerCase(), description, groupDn);
    }
}
