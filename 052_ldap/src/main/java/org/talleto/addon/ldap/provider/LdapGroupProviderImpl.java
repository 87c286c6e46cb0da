/*
 * Fetches groups from LDAP, either every group under a base DN for group import or the groups of
 * one user. Whole-directory imports go through search, which resolves the LDAP setting named by
 * the group setting and builds the attribute list. It then runs a paged or a plain search, turns
 * each entry into an LdapGroup and drops those without a name. Per-user lookups resolve the user's
 * DN, then pass a context holding the user, setting, group setting and this provider to one of
 * three strategy classes chosen by the configured strategy. A cache shared across calls remembers,
 * per LDAP setting key, servers that refused paging, so later searches skip paging until the entry
 * expires.
 */
package org.talleto.addon.ldap.provider;

import com.google.common.base.Predicate;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.CoreAddons;
import org.talleto.addon.ldap.LdapGroup;
import org.talleto.addon.ldap.LdapGroupAttributeHelper;
import org.talleto.addon.ldap.provider.strategy.DynamicLdapGroupStrategy;
import org.talleto.addon.ldap.provider.strategy.HierarchicalLdapGroupStrategy;
import org.talleto.addon.ldap.provider.strategy.LdapGroupStrategy;
import org.talleto.addon.ldap.provider.strategy.LdapGroupStrategyContext;
import org.talleto.addon.ldap.provider.strategy.StaticLdapGroupStrategy;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.ldap.LdapService;
import org.talleto.api.security.ldap.LdapUser;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.ldap.group.LdapGroupPopulatorStrategies;
import org.talleto.descriptor.security.ldap.group.LdapGroupSetting;
import org.talleto.ldap.LdapUserSearchesHelper;
import org.talleto.security.GroupInfo;
import org.talleto.security.ldap.AbstractLdapService;
import org.talleto.security.ldap.NewSpringSecurityLdapTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.CommunicationException;
import org.springframework.ldap.OperationNotSupportedException;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.filter.Filter;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.search.LdapUserSearch;

/**
 * Responsible to fetch groups from LDAP repository using various LDAP group retrieving strategies.
 */
public class LdapGroupProviderImpl extends AbstractLdapService implements LdapGroupProvider {

    private static final Logger log = LoggerFactory.getLogger(LdapGroupProviderImpl.class);

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    private LdapService ldapService;

    @Autowired
    private CentralConfigService centralConfigService;

    @Autowired
    private AddonsManager addonsManager;

    // LDAP Settings can fail to get a paged result from the ldap server.
    // We keep them in this cache for a period of time after they fail.
    // The value in fact is not relevant
    private final Cache<String, Boolean> pagingSupportBlackList = CacheBuilder.newBuilder()
            .expireAfterWrite(ConstantValues.ldapDisablePagingSupportPeriodMinutes.getInt(), TimeUnit.MINUTES).build();

    @Override
    public Map<String, GroupInfo> generateGroupsMapping(List<GroupInfo> artifactoryExternalGroups) {
        // Keys are lowercased DNs, so two groups whose DNs differ only in case share one key and
        // the later group in the list wins; for example "CN=Devs,OU=Groups" is stored under
        // "cn=devs,ou=groups".
        Map<String, GroupInfo> groupDnToArtifactoryGroupMapping = Maps.newHashMap();

        for (GroupInfo group : artifactoryExternalGroups) {
            String realmAttributes = group.getRealmAttributes();
            // Groups whose realm attributes yield an empty DN are left out of the map.
            String dn = LdapGroupAttributeHelper.getDnFromRealmAttributes(realmAttributes);
            // Only add to the ldap group option if this is an external group
            if (!"".equals(dn)) {
                // DN can be with uppercase or lower case, we want to compare them equally
                groupDnToArtifactoryGroupMapping.put(dn.toLowerCase(), group);
            }

        }
        return groupDnToArtifactoryGroupMapping;
    }

    @Override
    public List<LdapUserSearch> getLdapUserSearches(ContextSource ctx, LdapSetting settings, boolean aol) {
        // Delegates entirely to the helper; searchUserInLdap calls this with the template's
        // context source and the AOL flag read from the core addon.
        return LdapUserSearchesHelper.getLdapUserSearches(ctx, settings, aol);
    }

    /**
     * For LDAP Group Import
     */
    @Override
    public Set<LdapGroup> retrieveAllLdapGroups(final LdapGroupSetting ldapGroupSetting,
            final BasicStatusHolder holder) {

        // Check that LDAP settings was setup for LDAP Group import
        if (StringUtils.isBlank(ldapGroupSetting.getEnabledLdap())) {
            // A blank key means no LDAP setting is linked, so a warning is recorded and an empty
            // set is returned rather than an error.
            holder.warn("LDAP Group configuration does not have an enabled LDAP settings. ", log);
            return Sets.newHashSet();
        }

        // Check that LDAP setting is enabled
        LdapSetting ldapSettings = getLdapSettingByKey(ldapGroupSetting.getEnabledLdap(), holder);
        // getLdapSettingByKey has already reported the missing key to the holder as an error, so
        // this branch only returns.
        if (ldapSettings == null) {
            return Sets.newHashSet();
        }
        if (!ldapSettings.isEnabled()) {
            holder.warn("LDAP Setting: \"" + ldapSettings.getKey() + "\" is not enabled", log);
            return Sets.newHashSet();
        }

        log.debug("Retrieving all LDAP groups for {} with fhe following base {}", ldapSettings.getLdapUrl(),
                ldapGroupSetting.getGroupBaseDn());
        try {
            // The group setting's filter string is used as it stands; any failure in resolving the
            // setting, building the template or searching is recorded on the holder and yields an
            // empty set.
            return search(ldapGroupSetting, ldapGroupSetting.getFilter());
        } catch (Exception e) {
            log.debug("Error in LDAP search, ", e);
            holder.error(e.getMessage(), log);
            return Sets.newHashSet();
        }
    }

    /**
     * Retrieves the LDAP groups of a single user
     */
    @Override
    public Set<LdapGroup> retrieveUserLdapGroups(String userName, LdapGroupSetting ldapGroupSetting,
            BasicStatusHolder holder) {
        // Checks run in order: group setting enabled, LDAP setting enabled, DN lookup, then group
        // retrieval; each failure logs and returns an empty set.
        if (!ldapGroupSetting.isEnabled()) {
            log.debug("LDAP Group settings are null or not enabled");
            return Sets.newHashSet();
        }
        log.debug("Obtaining DN for user: '{}'", userName);
        LdapSetting enabledLdapSettings = getLdapSettingByKey(ldapGroupSetting.getEnabledLdap(), holder);
        // Only a setting that was found and is disabled stops here; a missing key was already
        // reported to the holder by getLdapSettingByKey.
        if (enabledLdapSettings != null && !enabledLdapSettings.isEnabled()) {
            holder.warn("LDAP Setting: \"" + enabledLdapSettings.getKey() + "\" is not enabled", log);
            return Sets.newHashSet();
        }
        LdapUser ldapUser;
        try {
            ldapUser = ldapService.getDnFromUserName(enabledLdapSettings, userName);
        } catch (Exception e) {
            holder.error("Could not find DN for user: '" + userName + "': " + e.getMessage(), log);
            return Sets.newHashSet();
        }
        if (ldapUser == null) {
            holder.warn("Could not find DN for user: '" + userName + "'", log);
            return Sets.newHashSet();
        }
        log.debug("DN for user: '{}' is {}", userName, ldapUser.getDn());


        log.debug("Populating groups for {}", ldapUser.getDn());
        // useCachedGroups is false, so every strategy, static or not, queries LDAP directly; empty
        // lists are passed for the groups to query and the synced groups.
        Set<LdapGroup> result = getGroupsForLdapUser(ldapUser, ldapGroupSetting, false, Collections.emptyList(),
                Collections.emptyList());
        log.debug("Found {} groups", result.size());
        return result;
    }

    @Override
    public Set<LdapGroup> getGroupsForLdapUser(LdapUser ldapUser, LdapGroupSetting groupSettings,
            boolean useCachedGroups, List<String> groupsToQuery, List<GroupInfo> syncedLdapGroups) {

        log.debug("Getting groups for the following LDAP user: '{}'", ldapUser);

        LdapGroupPopulatorStrategies strategyName = groupSettings.getStrategy();
        log.debug("Using {} as LDAP group retrieval strategy", strategyName);
        // Using user groups from LDAP
        try {
            String ldapSettingsKey = groupSettings.getEnabledLdap();
            // A null holder means a missing key is only logged; any exception from here on,
            // including one caused by a missing setting, ends in the catch below with an empty
            // set.
            LdapSetting setting = getLdapSettingByKey(ldapSettingsKey, null);
            if (!setting.isEnabled()) {
                log.debug("LDAP Setting '{}' is not enabled", setting.getKey());
                return Sets.newHashSet();
            }
            LdapGroupStrategyContext context = new LdapGroupStrategyContext(
                    ldapUser, setting, groupSettings, this);
            LdapGroupStrategy strategy = createStrategy(strategyName, context);
            // Static strategies always read from LDAP; dynamic and hierarchical ones reuse the
            // already synced groups when the caller asks for cached groups, so
            // useCachedGroups=true with HIERARCHICAL calls
            // getExistingUserLdapGroups(syncedLdapGroups).
            if (useCachedGroups && !(strategy instanceof StaticLdapGroupStrategy)) {
                return strategy.getExistingUserLdapGroups(syncedLdapGroups);
            } else {
                return strategy.getUserGroupsFromLdap(groupsToQuery);
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown; callers receive the same empty set as for a user
            // without groups.
            log.error("An error occurred while retrieving LDAP groups with strategy {}, {}", strategyName, e);
            return Sets.newHashSet();
        }
    }

    private LdapGroupStrategy createStrategy(LdapGroupPopulatorStrategies strategyName,
            LdapGroupStrategyContext context) {
        // Each enum value gets a new strategy bound to this call's context; the throw after the
        // switch is reached only for a value not listed in it.
        switch (strategyName) {
            case STATIC:
                return new StaticLdapGroupStrategy(context);
            case DYNAMIC:
                return new DynamicLdapGroupStrategy(context);
            case HIERARCHICAL:
                return new HierarchicalLdapGroupStrategy(context);
        }
        throw new IllegalArgumentException("Strategy not recognized: " + strategyName);
    }

    @Override
    public DirContextOperations searchUserInLdap(final LdapTemplate ldapTemplate, final String userName,
            LdapSetting settings) {

        DirContextOperations contextOperations = null;
        try {
            log.debug("Searching for user: '{}'", userName);
            // The AOL flag decides which user searches the helper builds.
            boolean aol = addonsManager.addonByType(CoreAddons.class).isAol();
            // Retrieving the LDAP user search objects from the settings
            List<LdapUserSearch> ldapUserSearches = getLdapUserSearches(ldapTemplate.getContextSource(), settings, aol);
            // Searches are tried in list order and the first non-null result wins; an
            // AuthenticationException from one search is logged at debug level and the next search
            // is tried.
            for (LdapUserSearch ldapUserSearch : ldapUserSearches) {
                // Use the builtin ldap search to retrieve details of the user DN
                try {
                    contextOperations = ldapUserSearch.searchForUser(userName);
                } catch (AuthenticationException e) {
                    log.debug("Failed to retrieve groups user: '{}' via LDAP: {}", userName, e.getMessage());
                }
                // If user search result is not null break
                if (contextOperations != null) {
                    break;
                }
            }
            if (contextOperations != null) {
                // Only DirContextAdapter results are supported
                if (!(contextOperations instanceof DirContextAdapter)) {
                    // This exception is handled by the generic catch below, which logs it as an
                    // unexpected exception.
                    throw new ClassCastException("Cannot use LDAP DirContext class " +
                            contextOperations.getClass().getName() + " it should be " +
                            DirContextAdapter.class.getName());
                }
                log.debug("Found user: '{}', has DN: {}", userName, contextOperations.getNameInNamespace());
            }
        } catch (CommunicationException ce) {
            // A communication failure is logged as a warning without a stack trace, and the method
            // returns the value held at that point.
            String message = String.
                    format("Failed to retrieve groups for user: '%s' via LDAP: communication error", userName);
            log.warn(message);
        } catch (Exception e) {
            String message = "Unexpected exception in LDAP query:";
            log.error(message, e);
        }
        return contextOperations;
    }


    /**
     * Public entry that encodes a Spring LDAP Filter into its string form and runs the same search
     * as the import path.
     */
    public Set<LdapGroup> search(final LdapGroupSetting groupSettings, final Filter filter) {
        return search(groupSettings, filter.encode());
    }

    private Set<LdapGroup> search(final LdapGroupSetting groupSettings, final String filter) {
        // A null holder means a missing key is only logged here, not recorded on a status holder.
        LdapSetting ldapSetting = getLdapSettingByKey(groupSettings.getEnabledLdap(), null);

        LdapTemplate ldapTemplate = createLdapTemplate(ldapSetting);

        // Left null when the attribute limit is disabled, which makes the JNDI search return every
        // attribute of each entry.
        String[] requiredAttributes = null;

        boolean shouldDisableGroupSearchAttributesLimit = ConstantValues
                .ldapDisableGroupSearchAttributesLimitation.getBoolean();

        // With the limit active, all three attribute names must be set, otherwise the search is
        // refused with IllegalArgumentException before the server is contacted.
        if (!shouldDisableGroupSearchAttributesLimit) {
            // validate required attributes
            if (groupSettings.getGroupMemberAttribute() == null || groupSettings
                    .getGroupNameAttribute() == null || groupSettings.getDescriptionAttribute() == null) {

                throw new IllegalArgumentException("One or more of the groupSettings attributes is null");
            }

            // For example member "member", name "cn" and description "description" give
            // {"member","cn","description"}, while DYNAMIC with member attribute
            // msds-memberOfTransitive gives only {"cn","description"}.
            if (isGroupTransitiveAttribute(groupSettings)) {
                // when using msds-memberOfTransitive we don't need the member attributes
                requiredAttributes = new String[]{groupSettings.getGroupNameAttribute(),
                        groupSettings.getDescriptionAttribute()};
            } else {
                requiredAttributes = new String[]{groupSettings.getGroupMemberAttribute(),
                        groupSettings.getGroupNameAttribute(), groupSettings.getDescriptionAttribute()};
            }
        }

        boolean pagingSupportEnabled = ldapSetting.isPagingSupportEnabled();
        // The shared blacklist is passed in so that a paging refusal recorded during this search
        // also affects later searches for the same setting key.
        List<LdapGroup> resultList =
                searchLdapGroups(groupSettings, filter, ldapTemplate, requiredAttributes, pagingSupportEnabled,
                        pagingSupportBlackList);
        // Copying into a HashSet collapses entries that LdapGroup treats as equal; the loop below
        // then removes every group with a blank name, which mapToLdapGroup produces for entries
        // lacking a name.
        Set<LdapGroup> result = Sets.newHashSet(resultList);
        //Need to filter out empty groups
        Iterator<LdapGroup> iterator = result.iterator();
        while (iterator.hasNext()) {
            LdapGroup ldapGroup = iterator.next();
            if (StringUtils.isBlank(ldapGroup.getGroupName())) {
                log.debug("Found empty group, removing from list");
                iterator.remove();
            }
        }

        return result;
    }


    /*
     * Uses a paged search when allowed and falls back to a non-paged search otherwise
     */
    List<LdapGroup> searchLdapGroups(final LdapGroupSetting groupSettings, final String filter,
            final LdapTemplate ldapTemplate, String[] requiredAttributes, boolean pagingSupportEnabled,
            Cache<String, Boolean> pagingSupportBlackList) {

        // Blacklist entries are keyed by the LDAP setting key and expire after the configured
        // number of minutes, after which paging is tried again.
        String key = groupSettings.getEnabledLdap();
        // check if already blacklisted
        boolean blackListed = pagingSupportBlackList.getIfPresent(key) != null;
        // Paging needs both the setting's own flag and no current blacklist entry; for example an
        // enabled flag with a blacklisted key goes straight to the non-paged search.
        boolean pagingCanBeUsed = !blackListed && pagingSupportEnabled;
        if (pagingCanBeUsed) {
            try {
                return searchUsingPaging(groupSettings, filter, ldapTemplate, requiredAttributes);
            } catch (OperationNotSupportedException e) {
                // When the error is recognized as unsupported paging, the key is blacklisted and
                // control falls through to the non-paged search, which starts over, so pages
                // already collected are discarded.
                handleGroupRequestError(pagingSupportBlackList, key, e);
            }
        }
        return searchWithoutPaging(groupSettings, filter, ldapTemplate, requiredAttributes);
    }

    private void handleGroupRequestError(Cache<String, Boolean> pagingSupportBlackList, String key,
            OperationNotSupportedException e) {
        String message = e.getMessage();
        // Whitespace is stripped and case lowered before matching, so a message like "[LDAP: error
        // code 12 - ...]" becomes "[ldap:errorcode12-...]" and matches; a null message becomes
        // empty and never matches.
        message = message == null ? "" : message.replaceAll("\\s", "").toLowerCase();
        boolean pagingIsNotSupportedByServer = message.contains("ldap:errorcode12");
        if (pagingIsNotSupportedByServer) {
            log.warn("LDAP Paged search failed. Will try to use not paged search.", e);
            log.warn("LDAP Settings {} blacklisted", key);
            pagingSupportBlackList.put(key, true);
        } else {
            // Rethrown unchanged, so the fallback to the non-paged search is skipped and the
            // exception propagates out of searchLdapGroups.
            throw e;
        }
    }

    /**
     * Checks whether the Active Directory msds-memberOfTransitive attribute is used. <p/>
     *
     * @return 'true' if DYNAMIC strategy and msds-memberOfTransitive attribute is being used.
     */
    boolean isGroupTransitiveAttribute(LdapGroupSetting groupSettings) {
        // Strategies are compared through their type values, and the attribute name must match
        // exactly, including case.
        return LdapGroupPopulatorStrategies.DYNAMIC.getType().equals(groupSettings.getStrategy().getType())
                && "msds-memberOfTransitive".equals(groupSettings.getGroupMemberAttribute());
    }

    List<LdapGroup> searchWithoutPaging(final LdapGroupSetting groupSettings, final String filter,
            final LdapTemplate ldapTemplate, String[] requiredAttributes) {

        // The null processor passed below means no paged-results control is sent, so all matches
        // come back from one search.
        SearchControls controls = new SearchControls();
        // Subtree scope searches below the base DN at any depth; one-level scope covers only its
        // direct children.
        controls.setSearchScope(getGroupSearchScope(groupSettings));
        controls.setReturningAttributes(requiredAttributes);


        Set<DirContextOperations> resultSet = new NewSpringSecurityLdapTemplate(ldapTemplate.getContextSource())
                .searchForMultipleEntries(groupSettings.getGroupBaseDn(), filter,
                        controls, null);


        return resultSet.stream()
                .map(dirContextOperations -> mapToLdapGroup(groupSettings, dirContextOperations))
                .collect(Collectors.toList());
    }

    List<LdapGroup> searchUsingPaging(final LdapGroupSetting groupSettings, final String filter,
            final LdapTemplate ldapTemplate, String[] requiredAttributes) {
        List<LdapGroup> resultList = new ArrayList<>();
        SearchControls controls = new SearchControls();
        controls.setSearchScope(getGroupSearchScope(groupSettings));
        // Entries come back without bound Java objects, carrying only the requested attributes.
        controls.setReturningObjFlag(false);
        controls.setReturningAttributes(requiredAttributes);

        PagedResultsCookie cookie = null;
        // Page size comes from a system constant and is the same for every page.
        int pageSize = ConstantValues.ldapMaxPageSize.getInt();

        do {
            // A new processor is made for each page; the first carries a null cookie, later ones
            // the cookie returned by the previous page so the server continues where it stopped.
            PagedResultsDirContextProcessor pagedResultsProcessor = new PagedResultsDirContextProcessor(pageSize,
                    cookie);

            Set<DirContextOperations> resultSet = new NewSpringSecurityLdapTemplate(ldapTemplate.getContextSource())
                    .searchForMultipleEntries(groupSettings.getGroupBaseDn(), filter,
                            controls, pagedResultsProcessor);

            resultList.addAll(resultSet.stream()
                    .map(dirContextOperations -> mapToLdapGroup(groupSettings, dirContextOperations))
                    .collect(Collectors.toList()));

            // The loop ends when the server returns no cookie or an empty one; with a page size of
            // 1000 and 2500 matching groups, a server returning full pages needs three searches,
            // the last answering with an empty cookie.
            cookie = pagedResultsProcessor.getCookie();
        } while (cookie != null && cookie.getCookie() != null && cookie.getCookie().length > 0);


        return resultList;
    }

    LdapSetting getLdapSettingByKey(final String ldapSettingsKey, BasicStatusHolder statusHolder) {
        // Despite the variable name, every configured setting is searched, enabled or not; callers
        // check isEnabled themselves.
        List<LdapSetting> enabledLdapSettings =
                centralConfigService.getMutableDescriptor().getSecurity().getLdapSettings();
        LdapSetting setting = null;
        try {
            // Iterables.find returns the first setting whose key equals the given key exactly,
            // case included, and throws NoSuchElementException when none does.
            setting = Iterables
                    .find(enabledLdapSettings, new Predicate<LdapSetting>() {
                        @Override
                        public boolean apply(LdapSetting input) {
                            return input.getKey().equals(ldapSettingsKey);
                        }
                    });
        } catch (NoSuchElementException nee) {
            log.error("Could not find LDAP setting with key {}", ldapSettingsKey);
            String message = "Could not find LDAP setting with key " + ldapSettingsKey;

            log.debug(message, nee);

            // With a holder the error is also recorded there; either way null is returned to the
            // caller.
            if (statusHolder != null) {
                statusHolder.error(message, log);
            }
        }
        return setting;
    }

    private int getGroupSearchScope(LdapGroupSetting ldapGroupSetting) {
        return ldapGroupSetting.isSubTree() ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE;
    }

    private LdapGroup mapToLdapGroup(LdapGroupSetting ldapGroupSetting, DirContextOperations ctx) {
        String groupNameAttribute = ldapGroupSetting.getGroupNameAttribute();
        String descriptionAttribute = ldapGroupSetting.getDescriptionAttribute();
        // The entry's full DN becomes the group's DN, while its name and description come from the
        // configured attributes.
        String groupDn = ctx.getNameInNamespace();
        log.debug("Mapping group '{}' from LDAP with group attribute '{}' and description attribute '{}'",
                groupDn, groupNameAttribute, descriptionAttribute);
        String groupName = null;
        String description = null;

        // getStringAttribute yields null when the entry lacks the attribute, which the blank check
        // below treats as a missing name.
        groupName = ctx.getStringAttribute(groupNameAttribute);
        description = ctx.getStringAttribute(descriptionAttribute);

        // A blank group name yields an empty LDAP group
        if (StringUtils.isBlank(groupName)) {
            // Unnamed entries become an all-empty group that search later drops.
            return new LdapGroup("", "", "");
        }
        // Names are lowercased, so "Developers" becomes "developers"; description and DN keep
        // their case.
        return new LdapGroup(groupName.toLowerCase(), description, groupDn);
    }
}
