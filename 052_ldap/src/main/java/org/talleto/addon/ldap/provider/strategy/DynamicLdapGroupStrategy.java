/*
 * Resolves an LDAP user's groups from a membership attribute stored on the user's own entry.
 * getGroupDns supplies the attribute values: normally it looks the user up by uid through the
 * provider and reads the configured member attribute, but when that attribute is
 * msds-memberOfTransitive it reads the values with an object-scope search on the user's dn over a
 * URL stripped of its base path. getExistingUserLdapGroups matches those values against the
 * provider's mapping of synced groups. getUserGroupsFromLdap instead runs one group search per
 * value. The user, settings and provider come from the fields set up by the base class.
 */
package org.talleto.addon.ldap.provider.strategy;

import com.google.common.collect.Sets;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.ldap.LdapGroup;
import org.talleto.addon.ldap.LdapGroupAttributeHelper;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.security.GroupInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.AbstractContextMapper;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;

public class DynamicLdapGroupStrategy extends LdapGroupStrategyBase {
    private static final Logger log = LoggerFactory.getLogger(DynamicLdapGroupStrategy.class);

    public static final String MSDS_MEMBER_OF_TRANSITIVE = "msds-memberOfTransitive";

    public DynamicLdapGroupStrategy(LdapGroupStrategyContext context) {
        super(context);
    }

    /**
     * Method to find ldap groups by mapped imported groups in Artifactory.
     *
     * @param syncedLdapGroups The list of imported groups in Artifactory which mapped to lDAP groups.
     */
    @Override
    public Set<LdapGroup> getExistingUserLdapGroups(List<GroupInfo> syncedLdapGroups) {
        Set<LdapGroup> resultGroups = Sets.newHashSet();
        // Null when the user entry is not found or the attribute has no values; in that case the
        // method returns an empty set.
        String[] groupDns = getGroupDns();
        if (groupDns != null) {
            // Lookups below lower-case each dn before querying this map, so a match depends on the
            // map holding lower-case keys.
            Map<String, GroupInfo> artifactoryGroups = context.getLdapGroupProvider().generateGroupsMapping(
                    syncedLdapGroups);
            //Get the ldap groups
            for (String groupDn : groupDns) {
                // For example, the value "CN=Dev,OU=Groups" is looked up as "cn=dev,ou=groups".
                if (artifactoryGroups.containsKey(groupDn.toLowerCase())) {
                    //Get the group that is mapped to the external group using the dn
                    log.debug("Found Artifactory group from dn={}", groupDn);
                    //It contains the artifactory group info
                    GroupInfo groupInfo = artifactoryGroups.get(groupDn.toLowerCase());
                    LdapGroup ldapGroup = new LdapGroup(groupInfo.getGroupName(), groupInfo.getDescription(),
                            groupDn);
                    resultGroups.add(ldapGroup);
                    //In case the externalgroup name does not include '='
                } else {
                    // A value with no '=' is treated as a bare group name. For example, "dev" is
                    // compared with the group name of each mapped group, and the break keeps only
                    // the first match.
                    if (groupDn.indexOf('=') == -1) {
                        //We might have short names for the dn (CN only), so lookup per group name
                        for (GroupInfo groupInfo : artifactoryGroups.values()) {
                            if (groupInfo.getGroupName().equals(groupDn.toLowerCase())) {
                                resultGroups.add(new LdapGroup(groupInfo.getGroupName(),
                                        groupInfo.getDescription(), groupDn));
                                break;
                            }
                        }
                    } else {
                        //User probably exists in the LDAP group, but this group mapping doesn't care about him
                        log.debug("A User contains a group '{}' that does not exist in Artifactory.", groupDn);
                    }
                }
            }
        }
        return resultGroups;
    }

    @Override
    public Set<LdapGroup> getUserGroupsFromLdap(List<String> groupsToQuery) {
        String[] groupDns = getGroupDns();
        Set<LdapGroup> resultGroups = Sets.newHashSet();
        if (groupDns != null) {
            //For each group dn, search the group entry by its name
            for (String groupDn : groupDns) {
                // Each value causes its own LDAP query, so a user with 20 group values triggers 20
                // searches.
                String groupName = LdapGroupAttributeHelper.extractGroupNameFromDn(groupDn);
                String filter = groupSettings.getFilter();
                AndFilter andFilter = new AndFilter();
                //process the group filter
                andFilter.append(new HardcodedFilter(filter));
                EqualsFilter matchExternalGroupName =
                        new EqualsFilter(groupSettings.getGroupNameAttribute(), groupName);
                andFilter.append(matchExternalGroupName);
                resultGroups.addAll(search(groupSettings, andFilter));
            }
        }
        return resultGroups;
    }

    /**
     * Returns the raw values of the member attribute, which may be full dns or bare names; the
     * caller must handle null.
     */
    String[] getGroupDns() {
        if (isMemberOfTransitiveSearch()) {
            return doActiveDirectoryTransitiveGroupsSearch();
        }

        // Builds a template from the full settings and searches the user by uid; null here means
        // the user was not found.
        DirContextOperations contextOperations = findUserDn();
        if (contextOperations == null) {
            return null;
        }
        return contextOperations.getStringAttributes(groupSettings.getGroupMemberAttribute());
    }

    /**
     * An exact, case-sensitive comparison, so only the attribute spelled exactly
     * "msds-memberOfTransitive" selects the transitive path.
     */
    private boolean isMemberOfTransitiveSearch() {
        return MSDS_MEMBER_OF_TRANSITIVE.equals(groupSettings.getGroupMemberAttribute());
    }

    DirContextOperations findUserDn() {
        LdapTemplate template = context.getLdapGroupProvider().createLdapTemplate(ldapSettings);
        return context.getLdapGroupProvider().searchUserInLdap(template, ldapUser.getUid(), ldapSettings);
    }

    /**
     * Resolves the transitive group membership of the user with an object search on the user's dn,
     * reading the transitive membership attribute ("msds-memberOfTransitive" by default).
     */
    String[] doActiveDirectoryTransitiveGroupsSearch() {
        // The search is addressed by the user's full dn, so the template is built on a URL with no
        // base path.
        LdapTemplate ldapTemplate = getBaseLessLdapTemplate();
        String returningAttribute = getTransitiveSearchAttribute();
        String filter = getTransitiveSearchFilter();
        log.trace("Transitive object search parameters are: Attribute: {}, Filter {}, ", returningAttribute, filter);

        // Uses the dn already held on ldapUser rather than looking the user up again.
        return doObjectSearch(ldapTemplate, returningAttribute, filter, ldapUser.getDn());
    }

    /**
     * With object scope only the entry at dn itself is read, and the mapper returns that entry's
     * values for requestedAttribute. The result can be null, which the debug log reports as 0
     * items.
     */
    String[] doObjectSearch(LdapTemplate ldapTemplate, String requestedAttribute, String filter, String dn) {
        SearchControls controls = getObjectSearchControls(requestedAttribute);
        String[] result = ldapTemplate.searchForObject(dn, filter, controls, new AbstractContextMapper<String[]>() {
            @Override
            protected String[] doMapFromContext(DirContextOperations ctx) {
                return ctx.getStringAttributes(requestedAttribute);
            }
        });
        if (log.isDebugEnabled()) {
            log.debug("Object search retrieved {} items for {}.", result == null ? 0 : result.length, dn);
        }
        return result;
    }

    LdapTemplate getBaseLessLdapTemplate() {
        // The URL change is made on a new LdapSetting built from ldapSettings, not on the shared
        // ldapSettings field.
        LdapSetting baselessLdapSettings = new LdapSetting(ldapSettings);
        baselessLdapSettings.setLdapUrl(removeBase(baselessLdapSettings.getLdapUrl()));

        return context.getLdapGroupProvider().createLdapTemplate(baselessLdapSettings);
    }

    SearchControls getObjectSearchControls(String returningAttributes) {
        SearchControls controls = new SearchControls();
        // OBJECT_SCOPE limits the search to the single named entry, and only the one requested
        // attribute is returned.
        controls.setSearchScope(SearchControls.OBJECT_SCOPE);
        controls.setReturningObjFlag(false);
        controls.setReturningAttributes(new String[]{returningAttributes});
        return controls;
    }

    String getTransitiveSearchAttribute() {
        // A non-blank system property overrides the attribute and is trimmed; a blank or missing
        // property falls back to msds-memberOfTransitive.
        String ldapTransitiveMemberOfAttribute = System.getProperty("ldapTransitiveMemberOfAttribute");
        if (StringUtils.isNotBlank(ldapTransitiveMemberOfAttribute)) {
            return StringUtils.trim(ldapTransitiveMemberOfAttribute);
        }
        return MSDS_MEMBER_OF_TRANSITIVE;
    }

    String getTransitiveSearchFilter() {
        // Follows the same override rule, with "objectClass=Person" as the default filter.
        String ldapTransitiveMemberOfSearchFilter = System.getProperty("ldapTransitiveMemberOfSearchFilter");
        if (StringUtils.isNotBlank(ldapTransitiveMemberOfSearchFilter)) {
            return StringUtils.trim(ldapTransitiveMemberOfSearchFilter);
        }
        return "objectClass=Person";
    }

    String removeBase(String ldapUrl) {
        URI uri;
        try {
            uri = new URI(ldapUrl);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Could not parse LDAP URL.", e);
        }

        if (uri.getPort() == -1) {
            return String.format("%s://%s", uri.getScheme(), uri.getHost());
        } else {
            return String.format("%s://%s:%d", uri.getScheme(), uri.getHost(), uri.getPort());
        }
    }
}
