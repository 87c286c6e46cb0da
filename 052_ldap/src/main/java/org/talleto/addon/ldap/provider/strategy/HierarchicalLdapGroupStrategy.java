package org.talleto.addon.ldap.provider.strategy;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.addon.ldap.LdapGroup;
import org.talleto.security.GroupInfo;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.LdapRdn;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;

/**
 * Takes the user's groups from the rdns of the user's own dn whose key equals the group member
 * attribute.
 */
public class HierarchicalLdapGroupStrategy extends LdapGroupStrategyBase {

    public HierarchicalLdapGroupStrategy(LdapGroupStrategyContext context) {
        super(context);
    }

    /**
     * Method to find ldap groups by mapped imported groups in Artifactory. In the case of hierarchical groups, the
     * ldap groups are taken from the user dn.
     *
     * @param syncedLdapGroups The list of imported groups in Artifactory which mapped to LDAP groups.
     */
    @Override
    public Set<LdapGroup> getExistingUserLdapGroups(List<GroupInfo> syncedLdapGroups) {
        //In this case the ldap groups are coming from the user ldap entry
        Set<String> ldapGroupDns = collectGroupsFromUserDn(new DistinguishedName(ldapUser.getDn()));
        Set<LdapGroup> ldapGroups = Sets.newHashSet();
        Map<String, GroupInfo> dnGroupsToArtifactoryGroupsMapping = context.getLdapGroupProvider()
                .generateGroupsMapping(syncedLdapGroups);

        //Iterate over the mapping to find the Artifactory groups
        for (Map.Entry<String, GroupInfo> entry : dnGroupsToArtifactoryGroupsMapping.entrySet()) {
            String groupDn = entry.getKey();
            //Found that Artifactory group is mapped to the dn, so collect the appropriate LdapGroup and continue
            if (ldapGroupDns.contains(groupDn)) {
                GroupInfo groupInfo = entry.getValue();
                ldapGroups.add(new LdapGroup(groupInfo.getGroupName(), groupInfo.getDescription(), groupDn));
            }
        }
        return ldapGroups;
    }

    @Override
    public Set<LdapGroup> getUserGroupsFromLdap(List<String> groupsToQuery) {
        // groupsToQuery is ignored, and one search runs per collected dn.
        Set<String> ldapGroupDns = collectGroupsFromUserDn(new DistinguishedName(ldapUser.getDn()));
        Set<LdapGroup> ldapGroups = Sets.newHashSet();
        for (String ldapGroupName : ldapGroupDns) {
            //Take the value of the first rdn as the group name
            int indexOfComma = ldapGroupName.indexOf(',');
            // The group name is the text between the first '=' and the first ','. For example,
            // "ou=admin,dc=x" gives "admin". A dn without a comma is used whole, "key=" included.
            String groupName = ldapGroupName;
            if (indexOfComma != -1) {
                groupName = ldapGroupName.substring(ldapGroupName.indexOf('=') + 1, indexOfComma);
            }

            String filter = groupSettings.getFilter();
            AndFilter andFilter = new AndFilter();
            //process the group filter
            andFilter.append(new HardcodedFilter(filter));
            //Add the filter to search the entry by unique group name
            EqualsFilter matchGroupMember = new EqualsFilter(groupSettings.getGroupNameAttribute(),
                    groupName);
            andFilter.append(matchGroupMember);
            ldapGroups.addAll(search(groupSettings, andFilter));
        }
        return ldapGroups;
    }

    //Collects the parent group dns comparing the groups attributes name under the user entry in Ldap.
    //Hierarchical LDAP group names are separated by level and organizational unit tree section
    //for example cn = Tomcat, ou = admin/mygroup
    private Set<String> collectGroupsFromUserDn(DistinguishedName userDn) {
        Set<String> result = Sets.newHashSet();

        // size - (size - i) is just i, so each match adds the i most significant rdns. For
        // example, in "cn=john,ou=admin,ou=groups,dc=x" with member attribute "ou", names run from
        // dc=x, giving "ou=groups,dc=x" and "ou=admin,ou=groups,dc=x".
        int i = 0;
        List<LdapRdn> names = userDn.getNames();
        for (LdapRdn name : names) {
            i++;
            // The rdn key comparison is case-insensitive.
            if (name.getKey().equalsIgnoreCase(groupSettings.getGroupMemberAttribute())) {
                int prefix = names.size() - i;
                result.add(userDn.getPrefix(names.size() - prefix).toString().toLowerCase());
            }
        }

        return result;
    }
}
