// Stand-in for the server core: the user searches of an LDAP server setting (its search filter under its search base).
package org.talleto.ldap;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.talleto.descriptor.security.ldap.LdapSetting;

import java.util.ArrayList;
import java.util.List;

public abstract class LdapUserSearchesHelper {

    public static List<LdapUserSearch> getLdapUserSearches(ContextSource ctx, LdapSetting settings, boolean aol) {
        List<LdapUserSearch> searches = new ArrayList<>();
        if (StringUtils.isNotBlank(settings.getSearchFilter())) {
            FilterBasedLdapUserSearch search = new FilterBasedLdapUserSearch(
                    StringUtils.defaultString(settings.getSearchBase()), settings.getSearchFilter(),
                    (BaseLdapPathContextSource) ctx);
            search.setSearchSubtree(settings.isSearchSubTree());
            searches.add(search);
        }
        return searches;
    }
}
