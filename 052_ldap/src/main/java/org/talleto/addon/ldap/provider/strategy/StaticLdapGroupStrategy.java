/*
 * Finds the groups whose member attribute names the user, building one filter and running one
 * search through the provider. Both interface methods go through getGroups.
 * getExistingUserLdapGroups ignores the synced groups it receives and passes an empty name list,
 * so its search carries no group-name clause. buildSearchFilter ANDs together the configured
 * filter, a membership clause and an optional group-name clause.
 */
package org.talleto.addon.ldap.provider.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.talleto.addon.ldap.LdapGroup;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.security.GroupInfo;
import org.talleto.util.CollectionUtils;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.OrFilter;

public class StaticLdapGroupStrategy extends LdapGroupStrategyBase {


    public StaticLdapGroupStrategy(LdapGroupStrategyContext context) {
        super(context);
    }

    @Override
    public Set<LdapGroup> getExistingUserLdapGroups(List<GroupInfo> syncedLdapGroups) {
        // An empty list makes appendGroupNameFiltering return early, so every group matching the
        // filter and the membership clause is returned.
        List<String> groupsToQuery =  new ArrayList<String>();
        return getGroups(groupsToQuery);
    }

    @Override
    public Set<LdapGroup> getUserGroupsFromLdap(List<String> groupsToQuery) {
        return getGroups(groupsToQuery);
    }

    private Set<LdapGroup> getGroups(List<String> groupsToQuery) {
        AndFilter andFilter = buildSearchFilter(groupsToQuery);
        return search(groupSettings, andFilter);
    }

    AndFilter buildSearchFilter(List<String> groupsToQuery) {
        AndFilter andFilter = new AndFilter();
        String filter = groupSettings.getFilter();
        andFilter.append(new HardcodedFilter(filter));

        // using full DN for user object
        boolean forceGroupMemberAttFullDN = ArtifactoryHome.get()
                .getArtifactoryProperties()
                .getBooleanProperty(ConstantValues.ldapForceGroupMemberAttFullDN);
        // The member attribute is matched against the user's full dn; this clause is used in both
        // branches below.
        EqualsFilter fullDnFilter = new EqualsFilter(groupSettings.getGroupMemberAttribute(), ldapUser.getDn());
        // When forced, the clause is (member=<dn>); otherwise it is
        // (|(member=<dn>)(member=<uid>)), which also matches groups that list members by uid.
        if (forceGroupMemberAttFullDN) {
            //Only full dn is allowed
            andFilter.append(fullDnFilter);
        } else {
            //Supports both the full dn and the user id as the member value
            OrFilter dnOrIdFilter = new OrFilter();
            dnOrIdFilter.append(fullDnFilter);
            dnOrIdFilter.append(new EqualsFilter(groupSettings.getGroupMemberAttribute(), ldapUser.getUid()));
            andFilter.append(dnOrIdFilter);
        }

        //add groups if required
        appendGroupNameFiltering(groupsToQuery, andFilter);
        return andFilter;
    }

    private void appendGroupNameFiltering(List<String> groupsToQuery, AndFilter andFilter) {
        // Names are added only when the threshold is positive and at least the number of names.
        // With a threshold of 10, three names give an OR of three equalities. Twelve names add no
        // name clause, so every group matching the other clauses is fetched.
        long ldapGroupNamesSearchFilterThreshold = ConstantValues.ldapGroupNamesSearchFilterThreshold.getLong();
        if (groupsToQuery.size() == 0) {
            return;
        }
        // Search remote groups filter.
        // Negative value or 0 means that there is no point to add the filter - simply fetch all remote groups matched to the default groupSettings predicate.
        if (ldapGroupNamesSearchFilterThreshold > 0L &&
                ldapGroupNamesSearchFilterThreshold >= groupsToQuery.size() &&
                !CollectionUtils.isNullOrEmpty(groupsToQuery)) {
            // A single name becomes a plain equality rather than a one-element OR.
            if (groupsToQuery.size() == 1) {
                //only one group - use Equals Filter
                EqualsFilter groupNameEqualsFilter = new EqualsFilter(groupSettings.getGroupNameAttribute(), groupsToQuery.get(0));
                andFilter.append(groupNameEqualsFilter);
            } else {
                OrFilter groupNameOrFilter = new OrFilter();
                groupsToQuery.forEach(groupName -> {
                    EqualsFilter groupNameEqualsExistingImportedGroupFilter = new EqualsFilter(groupSettings.getGroupNameAttribute(), groupName);
                    groupNameOrFilter.append(groupNameEqualsExistingImportedGroupFilter);
                });
                andFilter.append(groupNameOrFilter);
            }
        }
    }

}
