/*
 * Authenticates requests as users whose name is supplied by a front proxy through HTTP SSO,
 * building a Spring Security authentication for them. When proxied HTTP SSO is on, doFilter
 * resolves the remote user name, finds or creates the matching user and marks its realm as
 * http-sso. It can then pull groups and email from every enabled LDAP setting, and finally
 * installs the token in the security context and the session before passing the request on.
 * requiresReAuthentication compares the incoming SSO name with the current authentication, and the
 * cache key and login identifier fall back to the Authorization header.
 */
package org.talleto.addon.sso.auth.http;

import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.LdapGroupAddon;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.ldap.LdapService;
import org.talleto.api.security.ldap.LdapUser;
import org.talleto.api.security.ldap.LdapUserAttributes;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.security.ldap.LdapSetting;
import org.talleto.descriptor.security.sso.HttpSsoSettings;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.HttpAuthenticationDetailsSource;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserInfo;
import org.talleto.util.SessionUtils;
import org.talleto.util.UiRequestUtils;
import org.talleto.webapp.servlet.authentication.ArtifactoryAuthenticationFilter;
import org.talleto.webapp.servlet.authentication.AuthenticationFilterUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * HTTP-SSO servlet filter.
 */
public class ArtifactoryHttpSsoAuthenticationFilter implements ArtifactoryAuthenticationFilter {

    private static final Logger log = LoggerFactory.getLogger(ArtifactoryHttpSsoAuthenticationFilter.class);

    @Autowired
    private UserGroupService userGroupService;

    @Autowired
    SecurityService securityService;

    @Autowired
    AddonsManager addonsManager;

    @Autowired
    private LdapService ldapService;

    @Autowired
    private CentralConfigService centralConfigService;

    /**
     * Decides from the SSO user name and the current token. Example: a session authenticated by
     * HTTP SSO as alice that now arrives with remote user bob under proxied SSO returns true; the
     * same session arriving without any remote user also returns true, because the SSO identity is
     * gone.
     */
    @Override
    public boolean requiresReAuthentication(ServletRequest request, Authentication authentication) {
        boolean authenticatedBySso = authentication instanceof HttpSsoAuthenticationToken;

        String ssoUserName = AuthenticationFilterUtils.getRemoteUserName(securityService, (HttpServletRequest) request);
        if (StringUtils.isBlank(ssoUserName)) {
            // no sso user sent from client - re-authenticate only if authenticated via http-sso
            return authenticatedBySso;
        }

        // sso user sent but the current authentication is not http-sso
        if (!authenticatedBySso) {
            return true;
        }

        // not proxied http sso
        if (!securityService.isHttpSsoProxied()) {
            // With proxying off, any SSO name sent over an SSO-made authentication forces
            // re-authentication.
            return true;
        }

        // This is proxied http sso
        Object user = authentication.getPrincipal();
        // ssoUserName differs from the currently authenticated user - re-auth
        return user != null && !((SimpleUser) user).getUsername().equals(ssoUserName);
    }

    @Override
    public boolean acceptFilter(ServletRequest request) {
        return AuthenticationFilterUtils.isAcceptSsoFilter((HttpServletRequest) request, securityService);
    }

    /**
     * Returns the raw Authorization header, which is null when the request has none.
     */
    @Override
    public String getCacheKey(ServletRequest request) {
        return ((HttpServletRequest) request).getHeader("Authorization");
    }

    @Override
    public String getLoginIdentifier(ServletRequest request) {
        // Blank names (null, empty or whitespace) fall back to the cache key.
        String ssoUserName = AuthenticationFilterUtils.getRemoteUserName(securityService, (HttpServletRequest) request);
        return (!StringUtils.isBlank(ssoUserName)) ? ssoUserName : getCacheKey(request);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        log.debug("Entering ArtifactorySsoAuthenticationFilter.doFilter" );
        // When proxied SSO is off, the request passes straight down the chain without touching the
        // security context.
        if (securityService.isHttpSsoProxied()) {
            log.debug("ArtifactorySsoAuthenticationFilter.doFilter: Entered HTTP SSO proxying procedure" );
            HttpServletRequest httpServletRequest = (HttpServletRequest) request;
            String ssoUserName = AuthenticationFilterUtils.getRemoteUserName(securityService, httpServletRequest);

            // find or create the external user
            UserInfo userInfo = userGroupService.findOrCreateExternalAuthUser(ssoUserName,
                    securityService.isNoHttpSsoAutoUserCreation(), true);
            MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(userInfo);
            // The realm is set before LDAP population, so any update written while storing the
            // email also carries the http-sso realm.
            updateUserRealm(userInfo, mutableUserInfo);
            populateLdapGroupAndEmail(userInfo, mutableUserInfo);
            // Runs last so the token is built from the user after its realm and LDAP groups have
            // been applied.
            setAuthenticationAndSession(request, httpServletRequest, mutableUserInfo);
        }
        // Reached in both branches, so this filter never ends the request itself.
        chain.doFilter(request, response);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    /**
     * Wraps the user in a SimpleUser and an HttpSsoAuthenticationToken with empty credentials and
     * request-derived details, sets it as the current authentication, stores it in the session and
     * records the login time and remote address.
     */
    private void setAuthenticationAndSession(ServletRequest request, HttpServletRequest httpServletRequest,
            MutableUserInfo mutableUserInfo) {
        UserInfo userInfo = mutableUserInfo;
        SimpleUser user = new SimpleUser(userInfo);
        HttpSsoAuthenticationToken auth = new HttpSsoAuthenticationToken(user, "",
                user.getAuthorities());
        AuthenticationDetailsSource ads = new HttpAuthenticationDetailsSource();
        auth.setDetails(ads.buildDetails(request));

        // Update current context
        SecurityContextHolder.getContext().setAuthentication(auth);

        // If sessions are configured to be created only for UI Rest requests
        if (ConstantValues.httpSsoCreateSessionUiRequestOnly.getBoolean()) {
            // And this is indeed a UI Rest request, create a session for it
            if (UiRequestUtils.isUiRestRequest(httpServletRequest)) {
                // With the flag on, only UI REST requests get the authentication stored in the
                // session; other requests only get it in the security context.
                SessionUtils.setAuthentication(httpServletRequest, auth, true);
            }
        } else {
            // This is the non-ui-rest session creation
            SessionUtils.setAuthentication(httpServletRequest, auth, false);

            // In addition we create a session for the UI
            SessionUtils.setAuthentication(httpServletRequest, auth, true);
        }

        // update login time attributes and audit info
        securityService.updateUserLastLogin(mutableUserInfo.getUsername(), System.currentTimeMillis(),
                request.getRemoteAddr());
    }

    /**
     * Sets the realm to http-sso whenever the stored realm differs, including when it is blank;
     * transient users are changed only in memory, others are saved with updateUser.
     */
    private void updateUserRealm(UserInfo userInfo, MutableUserInfo mutableUserInfo) {
        if (StringUtils.isBlank(userInfo.getRealm()) || !"http-sso".equals(userInfo.getRealm())) {
            mutableUserInfo.setRealm("http-sso");
            if (!userInfo.isTransientUser()) {
                userGroupService.updateUser(mutableUserInfo, false);
            }
        }
    }

    /**
     * If LDAP group sync is enabled for HTTP-SSO, populates the user's LDAP groups and (unless it's a transient
     * user) the user's email from LDAP.
     */
    private void populateLdapGroupAndEmail(UserInfo userInfo, MutableUserInfo mutableUserInfo) {
        HttpSsoSettings httpSsoSettings =
                centralConfigService.getDescriptor().getSecurity().getHttpSsoSettings();

        // A missing HTTP-SSO settings block counts as sync disabled.
        if (httpSsoSettings != null && httpSsoSettings.isSyncLdapGroups()) {
            LdapGroupAddon ldapGroupAddon = addonsManager.addonByType(LdapGroupAddon.class);
            List<LdapSetting> enabledLdapSettings = ldapGroupAddon.getEnabledLdapSettings();

            // Every enabled LDAP setting is queried in order, passing the user name; groups are
            // added for each match, and when several settings return an email the last one written
            // wins.
            for (LdapSetting ldapSetting : enabledLdapSettings) {
                LdapUserAttributes ldapUserWithAttributes =
                        ldapService.getUserWithAttributesFromDn(ldapSetting, userInfo.getUsername());
                if (ldapUserWithAttributes != null) {
                    populateLdapGroup(ldapUserWithAttributes.getLdapUser(), mutableUserInfo);
                    // Transient users get groups but no email, since the email step saves the
                    // user.
                    if (!userInfo.isTransientUser()) {
                        populateLdapUserEmail(
                                ldapUserWithAttributes.getAttributes(),
                                mutableUserInfo, ldapSetting.getEmailAttribute()
                        );
                    }
                }
            }
        }
    }

    private void populateLdapUserEmail(Attributes ldapUserAttributes,
            MutableUserInfo mutableUserInfo, String emailAttributeName) {
        if (ldapUserAttributes != null) {
            // Lookup is by attribute name; an entry without that attribute yields null and leaves
            // the email unchanged.
            Attribute emailAttribute = ldapUserAttributes.get(emailAttributeName);
            if (emailAttribute != null) {
                try {
                    // Attribute.get returns only the first value; an attribute with no values
                    // throws NoSuchElementException, handled below.
                    String userEmail = emailAttribute.get().toString();
                    mutableUserInfo.setEmail(userEmail);
                    // Each successful email read saves the user, so there is one save per matching
                    // LDAP setting.
                    userGroupService.updateUser(mutableUserInfo, false);
                } catch (NamingException e) {
                    log.warn("Failed to extract user: '{}' email, due to: {}",
                            mutableUserInfo.getUsername(), e.getMessage());
                    log.debug("", e);
                } catch (NoSuchElementException e) {
                    log.warn("The user: '{}' have no email in his attributes.",
                            mutableUserInfo.getUsername());
                    log.debug("", e);
                }
            }
        }
    }

    /**
     * Populates the given user's artifactory groups from the LDAP groups mapped to this user's DN.
     *
     * @param ldapUser        - The ldap user from which the mapped LDAP groups will be resolved
     * @param mutableUserInfo - The user to populate the groups into
     */
    private void populateLdapGroup(LdapUser ldapUser, MutableUserInfo mutableUserInfo) {
        // A null LDAP user leaves the groups untouched.
        if (ldapUser != null) {
            LdapGroupAddon ldapGroupAddon = addonsManager.addonByType(LdapGroupAddon.class);
            // Group mapping is handed to the LDAP group addon, keyed by the user's DN rather than
            // the SSO name.
            ldapGroupAddon.populateGroups(ldapUser.getDn(), mutableUserInfo);
        }
    }
}
