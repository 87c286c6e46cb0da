// Stand-in for the server core: its LDAP service: finds a user's DN with the server's user searches, and binds as
// the user (the LDAP realm's password check).
package org.talleto.security.ldap;

import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.BaseLdapPathContextSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.search.LdapUserSearch;
import org.springframework.stereotype.Service;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.LdapGroupAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.ldap.LdapService;
import org.talleto.api.security.ldap.LdapUser;
import org.talleto.descriptor.security.ldap.LdapSetting;

import java.util.List;

@Service
public class LdapServiceImpl extends AbstractLdapService implements LdapService {

    private static List<LdapUserSearch> userSearches(BaseLdapPathContextSource contextSource, LdapSetting setting) {
        return ContextHelper.get().beanForType(AddonsManager.class).addonByType(LdapGroupAddon.class)
                .getLdapUserSearches(contextSource, setting, false);
    }

    @Override
    public LdapUser getDnFromUserName(LdapSetting ldapSetting, String userName) {
        BaseLdapPathContextSource contextSource =
                (BaseLdapPathContextSource) createLdapTemplate(ldapSetting).getContextSource();
        for (LdapUserSearch search : userSearches(contextSource, ldapSetting)) {
            try {
                return new LdapUser(userName, search.searchForUser(userName).getNameInNamespace());
            } catch (org.springframework.security.core.userdetails.UsernameNotFoundException e) {
                // the next search
            }
        }
        return null;
    }

    @Override
    public org.talleto.api.security.ldap.LdapUserAttributes getUserWithAttributesFromDn(LdapSetting ldapSetting,
            String userName) {
        BaseLdapPathContextSource contextSource =
                (BaseLdapPathContextSource) createLdapTemplate(ldapSetting).getContextSource();
        for (LdapUserSearch search : userSearches(contextSource, ldapSetting)) {
            try {
                DirContextOperations entry = search.searchForUser(userName);
                return new org.talleto.api.security.ldap.LdapUserAttributes(
                        new LdapUser(userName, entry.getNameInNamespace()), entry.getAttributes());
            } catch (org.springframework.security.core.userdetails.UsernameNotFoundException e) {
                // the next search
            }
        }
        return null;
    }

    /**
     * The user's entry after a bind as the user with the password; Spring Security's AuthenticationException when
     * the user is not found or the password is wrong.
     */
    public DirContextOperations authenticate(LdapSetting ldapSetting, String userName, String password) {
        BaseLdapPathContextSource contextSource =
                (BaseLdapPathContextSource) createLdapTemplate(ldapSetting).getContextSource();
        BindAuthenticator authenticator = new BindAuthenticator(contextSource);
        List<LdapUserSearch> searches = userSearches(contextSource, ldapSetting);
        if (!searches.isEmpty()) {
            authenticator.setUserSearch(searches.get(0));
        }
        return authenticator.authenticate(new UsernamePasswordAuthenticationToken(userName, password));
    }
}
