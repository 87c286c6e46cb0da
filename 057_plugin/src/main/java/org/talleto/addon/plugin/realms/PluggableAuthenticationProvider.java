/*
 * Authentication provider for a realm defined by a Groovy closure. The constructor runs that
 * closure once against a delegate whose userExists and authenticate methods capture the inner
 * closures the script passes, so those handlers exist only if the script calls them then. For
 * non-additive realms, authenticate calls a clone of the captured closure with username and
 * credentials and, on a truthy result, builds a realm-aware token for the found or created user.
 * For additive realms authenticateAdditive re-checks an already authenticated user and swaps in
 * updated user info. Both paths let the closure change user data through a UserGroupsCtx.
 */
package org.talleto.addon.plugin.realms;

import groovy.lang.Closure;
import groovy.lang.GroovyRuntimeException;

import java.lang.reflect.Field;
import java.util.Set;

import org.talleto.addon.plugin.DefaultMethodsDelegate;
import org.talleto.addon.plugin.TypeUtils;
import org.talleto.addon.plugin.security.UserPublicImpl;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.security.UserGroupService;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.request.Request;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.PluggableAuthenticationProviderIfc;
import org.talleto.security.RealmPolicy;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.security.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ReflectionUtils;

/**
 * {@link AuthenticationProvider} that is implemented via plugins.
 */
public class PluggableAuthenticationProvider implements PluggableAuthenticationProviderIfc {
    private static final Logger log = LoggerFactory.getLogger(PluggableAuthenticationProvider.class);

    private final String realm;
    private final boolean autoCreateUsers;
    private final RealmPolicy realmPolicy;
    private final UserGroupService userGroupService;
    /**
     * Set only while the constructor runs the realm closure; stays null if the script never calls
     * userExists.
     */
    private Closure userExistClosure;
    private Closure authenticateClosure;

    @SuppressWarnings({"unchecked"})
    public PluggableAuthenticationProvider(String realm, Closure closure, boolean autoCreateUsers,
            RealmPolicy realmPolicy, ArtifactoryContext context) {
        this.realm = realm;
        this.autoCreateUsers = autoCreateUsers;
        this.realmPolicy = realmPolicy;
        this.userGroupService = context.beanForType(UserGroupService.class);

        // With DELEGATE_FIRST, calls to userExists or authenticate inside the realm closure are
        // aimed at these methods, which just keep the passed closures.
        Object delegate = new Object() {
            void userExists(Closure cl) {
                userExistClosure = cl;
            }

            void authenticate(Closure cl) {
                authenticateClosure = cl;
            }
        };
        closure.setDelegate(delegate);
        closure.setResolveStrategy(Closure.DELEGATE_FIRST);

        try {
            // A GroovyRuntimeException is logged and rethrown, so the provider is never created
            // from a failing realm closure.
            closure.call();
        } catch (GroovyRuntimeException e) {
            log.error("Could not evaluate realm closure.", e);
            throw e;
        }
    }

    public String getRealm() {
        return realm;
    }

    public void addExternalGroups(String username, Set<UserGroupInfo> groups) {

    }

    /**
     * Without a userExists closure the answer is false; otherwise the closure's result is turned
     * into a boolean through TypeUtils.
     */
    public boolean userExists(String username) {
        if (userExistClosure == null) {
            log.debug("Cannot check the existence of the user: '{}' in the realm '{}': no 'userExists' " +
                    "implementation found.", username, realm);
            return false;
        }
        Object result = userExistClosure.call(username);
        return TypeUtils.toBoolean(result);
    }

    /**
     * Returns null for a null request and for additive realms, so under Spring Security's provider
     * chain this provider makes no decision in those cases.
     */
    @SuppressWarnings({"unchecked"})
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        if (authentication == null) {
            return null;
        }

        if (isAdditive()){
            return null;
        }

        // Null credentials are passed to the closure as an empty string.
        String username = String.valueOf(authentication.getPrincipal());
        String credentials = "";
        Object credentialsObject = authentication.getCredentials();
        if (credentialsObject != null) {
            credentials = credentialsObject.toString();
        }
        try {
            // Clone the execution closure and set the parameters to the closure copy (delegate)
            Closure clone = (Closure) authenticateClosure.clone();
            clone.setResolveStrategy(Closure.DELEGATE_FIRST);

            // A new context per call, with no request, gives the closure its own editable user and
            // groups.
            UserGroupsCtx userGroupsCtx = new UserGroupsCtx(username, realm, autoCreateUsers, null);
            DefaultMethodsDelegate delegate = new DefaultMethodsDelegate(userGroupsCtx);
            clone.setDelegate(delegate);
            Object result = clone.call(username, credentials);
            // A falsy closure result yields null, not an exception.
            boolean success = TypeUtils.toBoolean(result);

            if (!success) {
                return null;
            }

            UserInfo userInfo = userGroupService.findOrCreateExternalAuthUser(username, !autoCreateUsers);
            // The realm is set on a copy of the found user, and the closure's changes go onto that
            // copy.
            MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(userInfo);
            mutableUserInfo.setRealm(realm);
            UserPublicImpl contextUser = userGroupsCtx.getUser();
            if (contextUser.hasModifications()) {
                contextUser.injectValues(mutableUserInfo);
            }
            // Changes are persisted only when users are auto-created; otherwise they live only in
            // the returned token.
            if (autoCreateUsers) {
                userGroupService.updateUser(mutableUserInfo, false);
                updateUserPropertiesIfNeeded(contextUser);
            }
            SimpleUser user = new SimpleUser(mutableUserInfo);
            return new PluggableRealmAwareUserPassAuthenticationToken(user, credentials, user.getAuthorities(), realm);

        } catch (Exception e) {
            // Any failure, including a thrown closure, is wrapped in
            // AuthenticationServiceException with the username in its message.
            log.debug("Error while trying to authenticate user: '{}'.", username, e);
            throw new AuthenticationServiceException(
                    String.format("Error while trying to authenticate user: '%s'.", username),
                    e);
        }
    }

    /**
     * Accepts every authentication type.
     */
    public boolean supports(Class<?> authentication) {
        return true;
    }

    /**
     * Runs only for additive realms and only on top of an authenticated principal, which is
     * expected to be a SimpleUser.
     */
    public void authenticateAdditive(Request request) throws AuthenticationException {
        if (!isAdditive()) {
            return;
        }

        Authentication authentication = AuthenticationHelper.getAuthentication();

        if (authentication == null || !authentication.isAuthenticated()) {
            //Currently it supports only an authenticated user
            log.debug("Skipping additive plugin, user was not previously authenticated");
            return;
        }

        SimpleUser authenticatedUser = (SimpleUser) authentication.getPrincipal();

        String username = String.valueOf(authentication.getPrincipal());
        String credentials = "";
        Object credentialsObject = authentication.getCredentials();
        if (credentialsObject != null) {
            credentials = credentialsObject.toString();
        }
        try {
            // Clone the execution closure and set the parameters to the closure copy (delegate)
            Closure clone = (Closure) authenticateClosure.clone();
            clone.setResolveStrategy(Closure.DELEGATE_FIRST);

            // The context starts from the authenticated user's descriptor and carries the current
            // request.
            UserGroupsCtx userGroupsCtx = new UserGroupsCtx(authenticatedUser.getDescriptor(), request);
            DefaultMethodsDelegate delegate = new DefaultMethodsDelegate(userGroupsCtx);
            clone.setDelegate(delegate);
            Object result = clone.call(username, credentials);
            boolean success = TypeUtils.toBoolean(result);

            if (!success) {
                // A rejection clears the thread's security context before throwing, so the earlier
                // authentication does not remain.
                SecurityContextHolder.clearContext();
                throw new AuthenticationServiceException(
                        "Authentication failed by additive user plugin: '" + username + "'.");
            }

            // Changes are applied to a copy of the descriptor, and modified properties are saved
            // only when the closure changed the user.
            MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(authenticatedUser.getDescriptor());
            UserPublicImpl contextUser = userGroupsCtx.getUser();
            if (contextUser.hasModifications()) {
                contextUser.injectValues(mutableUserInfo);
                updateUserPropertiesIfNeeded(contextUser);
            }
            // The principal's userInfo field is replaced by reflection, so the existing
            // authentication now carries the modified copy.
            Field userInfoField = ReflectionUtils.findField(authenticatedUser.getClass(), "userInfo");
            userInfoField.setAccessible(true);
            ReflectionUtils.setField(userInfoField, authenticatedUser, mutableUserInfo);
        } catch (Exception e) {
            log.debug("Error while trying to authenticate user: '{}'.", username, e);
            // The rejection thrown above is rethrown as is rather than wrapped a second time.
            if (e instanceof AuthenticationServiceException) {
                throw (AuthenticationServiceException) e;
            }
            throw new AuthenticationServiceException(
                    String.format("Error while trying to authenticate user: '%s'.", username),
                    e);
        }
    }

    /**
     * Stores each property of the context user through addUserProperty, but only when the
     * properties were marked updated.
     */
    private void updateUserPropertiesIfNeeded(UserPublicImpl contextUser) {
        if (contextUser.isUserPropertiesUpdated()){
            contextUser.getUserProperties().forEach(
                    (key, value)
                            -> userGroupService.addUserProperty(contextUser.getUsername(), key, value
                    ));

        }
    }

    /**
     * Additive only when the policy equals ADDITIVE; a null policy counts as not additive.
     */
    @Override
    public boolean isAdditive() {
        return  RealmPolicy.ADDITIVE.equals(realmPolicy);
    }
}
