// Stand-in for the server core: the users of the start's settings (user.<name>.password, user.<name>.email,
// user.<name>.admin), their properties (in memory) and password login; their permissions are AuthorizationServiceImpl's.
package org.talleto.security;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Service;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.UserInfoBuilder;
import org.talleto.common.ArtifactoryHome;
import org.talleto.storage.security.service.UserGroupStoreService;

import java.util.Collections;

@Service
public class SecurityServiceImpl implements UserGroupStoreService, InternalSecurityService, AuthenticationManager,
        org.talleto.api.security.SecurityService, RealmAwareAuthenticationManager {

    private static String setting(String key) {
        return ArtifactoryHome.get().getArtifactoryProperties().getProperty(key, null);
    }

    /**
     * A user of the settings: one with a user.<name>.password.
     */
    @Override
    public UserInfo findUser(String username) {
        if (username == null || setting("user." + username + ".password") == null) {
            return null;
        }
        return new UserInfoBuilder(username)
                .password(setting("user." + username + ".password"))
                .email(setting("user." + username + ".email"))
                .admin(Boolean.parseBoolean(setting("user." + username + ".admin")))
                .build();
    }

    /**
     * The users' properties (user name to key to value), in memory.
     */
    private final java.util.Map<String, java.util.Map<String, String>> userProperties =
            new java.util.concurrent.ConcurrentHashMap<>();

    private UserGroupService userGroupService() {
        return org.talleto.api.context.ContextHelper.get().beanForType(UserGroupService.class);
    }

    @Override
    public boolean userExists(String username) {
        return userGroupService().findUser(username, false) != null;
    }

    @Override
    public UserInfo findUserByProperty(String key, String value, boolean exactKeyMatch) {
        return userProperties.entrySet().stream().filter(entry -> value != null && value.equals(entry.getValue().get(key)))
                .map(entry -> userGroupService().findUser(entry.getKey(), false)).filter(java.util.Objects::nonNull)
                .findFirst().orElse(null);
    }

    @Override
    public org.talleto.md.Properties findPropertiesForUser(String username) {
        org.talleto.md.Properties properties = new org.talleto.md.Properties();
        properties.putAll(userProperties.getOrDefault(username, java.util.Collections.emptyMap()));
        return properties;
    }

    @Override
    public String findUserProperty(String username, String key) {
        return userProperties.getOrDefault(username, java.util.Collections.emptyMap()).get(key);
    }

    @Override
    public void addUserProperty(String username, String key, String value) {
        userProperties.computeIfAbsent(username, name -> new java.util.concurrent.ConcurrentHashMap<>()).put(key, value);
    }

    @Override
    public boolean deleteUserProperty(String username, String key) {
        return userProperties.getOrDefault(username, new java.util.HashMap<>()).remove(key) != null;
    }

    @Override
    public SaltedPassword generateSaltedPassword(String rawPassword) {
        String salt = Long.toHexString(new java.security.SecureRandom().nextLong());
        return new SaltedPassword(hash(rawPassword, salt), salt);
    }

    /**
     * The password as the store keeps it with that salt: SHA-256 of salt and password, or the password itself when
     * there is no salt (the settings' users, and passwords saved as given).
     */
    public static String hash(String rawPassword, String salt) {
        return salt == null || salt.isEmpty() ? rawPassword
                : org.apache.commons.codec.digest.DigestUtils.sha256Hex(salt + rawPassword);
    }

    @Override
    public String createEncryptedPasswordIfNeeded(UserInfo user, String password) {
        return password;
    }

    /**
     * A Spring Security UserDetails of a stored user (made of the user), for authentications made from a token.
     */
    public UserDetails userDetails(String username) {
        UserInfo user = findUser(username);
        return user != null ? new SimpleUser(user)
                : new SimpleUser(username, Collections.singletonList(new SimpleGrantedAuthority("user")));
    }

    @Override
    public java.util.List<PluggableAuthenticationProviderIfc> getPluggableAuthenticationProviders() {
        java.util.List<PluggableAuthenticationProviderIfc> pluggable = new java.util.ArrayList<>(
                org.talleto.api.context.ContextHelper.get().beansForType(PluggableAuthenticationProviderIfc.class)
                        .values());
        providers.stream().filter(PluggableAuthenticationProviderIfc.class::isInstance)
                .map(PluggableAuthenticationProviderIfc.class::cast).forEach(pluggable::add);
        return pluggable;
    }

    private final java.util.List<org.springframework.security.authentication.AuthenticationProvider> providers =
            new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    public java.util.List<org.springframework.security.authentication.AuthenticationProvider> getProviders() {
        return providers;
    }

    @Override
    public void addRealmAwareAuthenticationProvider(RealmAwareAuthenticationProvider provider) {
        // the realm is known by its provider, which the caller puts among the providers
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        for (org.springframework.security.authentication.AuthenticationProvider provider : providers) {
            Authentication result = provider.supports(authentication.getClass())
                    ? provider.authenticate(authentication) : null;
            if (result != null) {
                return result;
            }
        }
        String name = authentication.getName();
        String password = authentication.getCredentials() == null ? null : authentication.getCredentials().toString();
        if (!AuthorizationServiceImpl.authenticate(name, password)) {
            Authentication ldap = authenticateLdap(name, password);
            if (ldap != null) {
                return ldap;
            }
            Authentication crowd = org.talleto.api.context.ContextHelper.get()
                    .beanForType(org.talleto.addon.AddonsManager.class)
                    .addonByType(org.talleto.addon.sso.crowd.CrowdAddon.class).authenticateCrowdUser(authentication);
            if (crowd != null) {
                return crowd;
            }
            throw new BadCredentialsException("Bad credentials for user '" + name + "'");
        }
        UserDetails details = userDetails(name);
        return new UsernamePasswordAuthenticationToken(details, password, details.getAuthorities());
    }

    private org.talleto.descriptor.security.sso.HttpSsoSettings httpSsoSettings() {
        org.talleto.descriptor.security.sso.HttpSsoSettings settings = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.api.config.CentralConfigService.class).getDescriptor().getSecurity()
                .getHttpSsoSettings();
        return settings != null ? settings : new org.talleto.descriptor.security.sso.HttpSsoSettings();
    }

    @Override
    public boolean isHttpSsoProxied() {
        return httpSsoSettings().isHttpSsoProxied();
    }

    @Override
    public boolean isNoHttpSsoAutoUserCreation() {
        return httpSsoSettings().isNoAutoUserCreation();
    }

    @Override
    public String getHttpSsoRemoteUserRequestVariable() {
        return httpSsoSettings().getRemoteUserRequestVariable();
    }

    /**
     * The stand-in keeps no login history.
     */
    @Override
    public void updateUserLastLogin(String username, long loginTimeMillis, String clientIp) {
    }

    @Override
    public void doAsSystem(Runnable work) {
        String previous = AuthenticationHolder.getUsername();
        AuthenticationHolder.setUsername(AuthenticationHolder.SYSTEM);
        try {
            work.run();
        } finally {
            if (AuthenticationHolder.ANONYMOUS.equals(previous)) {
                AuthenticationHolder.clear();
            } else {
                AuthenticationHolder.setUsername(previous);
            }
        }
    }

    /**
     * The LDAP realm: when the settings name LDAP servers, a bind as the user on each enabled one in turn; the user
     * found is saved with the groups that the LDAP group add-on attaches. Null when no server takes the user.
     */
    private Authentication authenticateLdap(String name, String password) {
        org.talleto.addon.LdapGroupAddon ldapGroupAddon = org.talleto.api.context.ContextHelper.get()
                .beanForType(org.talleto.addon.AddonsManager.class).addonByType(org.talleto.addon.LdapGroupAddon.class);
        for (org.talleto.descriptor.security.ldap.LdapSetting setting : ldapGroupAddon.getEnabledLdapSettings()) {
            org.springframework.ldap.core.DirContextOperations entry;
            try {
                entry = org.talleto.api.context.ContextHelper.get()
                        .beanForType(org.talleto.security.ldap.LdapServiceImpl.class).authenticate(setting, name, password);
            } catch (org.springframework.security.core.AuthenticationException
                     | org.springframework.ldap.NamingException e) {
                // not this server's user, or the server cannot be searched (e.g. a wrong manager password)
                continue;
            }
            org.talleto.api.security.UserGroupService userGroupService = org.talleto.api.context.ContextHelper.get()
                    .beanForType(org.talleto.api.security.UserGroupService.class);
            UserInfo known = userGroupService.findUser(name, false);
            MutableUserInfo user = known != null ? org.talleto.factory.InfoFactoryHolder.get().copyUser(known)
                    : new MutableUserInfoImpl(name);
            ldapGroupAddon.populateGroups(entry, user);
            userGroupService.updateUser(user, false);
            UserDetails details = new SimpleUser(name, Collections.singletonList(new SimpleGrantedAuthority("user")));
            return new UsernamePasswordAuthenticationToken(details, password, details.getAuthorities());
        }
        return null;
    }
}
