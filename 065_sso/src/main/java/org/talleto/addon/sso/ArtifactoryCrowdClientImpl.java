/*
 * Connects the application's users and sessions to an Atlassian Crowd server, for both direct
 * username/password login and Crowd single sign-on. One shared CrowdHttpAuthenticator, built by
 * initClient from the central config and rebuilt by reload when Crowd or proxy settings change,
 * stands for a reachable Crowd server; while it is null, Crowd counts as unavailable and
 * isCrowdAvailable retries creating it. Login and SSO paths both go through the same user sync:
 * find or create the local external user, copy the Crowd email, reconcile groups whose realm is
 * "crowd", save only when something changed, then issue a CrowdAuthenticationToken. Group lookups
 * flow through findCrowdGroups, which either reuses the shared client or builds a temporary one
 * from given settings.
 */
package org.talleto.addon.sso;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.exception.ApplicationAccessDeniedException;
import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.ExpiredCredentialException;
import com.atlassian.crowd.exception.InactiveAccountException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.InvalidTokenException;
import com.atlassian.crowd.exception.ObjectNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.model.authentication.UserAuthenticationContext;
import com.atlassian.crowd.model.authentication.ValidationFactor;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.service.client.ClientProperties;
import com.atlassian.crowd.service.client.ClientPropertiesImpl;
import com.atlassian.crowd.service.client.CrowdClient;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.talleto.UiAuthenticationDetails;
import org.talleto.addon.sso.auth.crowd.CrowdAuthenticationToken;
import org.talleto.addon.sso.auth.crowd.CrowdClientPropertiesFactory;
import org.talleto.addon.sso.page.config.security.crowd.CrowdGroup;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.UserGroupService;
import org.talleto.common.ConstantValues;
import org.talleto.config.CentralConfigKey;
import org.talleto.config.InternalCentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.security.sso.CrowdSettings;
import org.talleto.factory.InfoFactory;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.model.xstream.security.UserGroupImpl;
import org.talleto.request.RequestThreadLocal;
import org.talleto.response.ResponseThreadLocal;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableGroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.SimpleUser;
import org.talleto.security.UserGroupInfo;
import org.talleto.spring.Reloadable;
import org.talleto.util.SessionUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Implementation of interface for Atlassian Crowd access
 */
@Reloadable(beanClass = ArtifactoryCrowdClient.class, initAfter = {InternalCentralConfigService.class},
        listenOn = {CentralConfigKey.proxies, CentralConfigKey.securityCrowdSettings })
public class ArtifactoryCrowdClientImpl implements ArtifactoryCrowdClient {
    // The authenticator below doubles as the availability flag: null means Crowd is disabled,
    // misconfigured or was unreachable at the last init attempt.
    private static final Logger log = LoggerFactory.getLogger(ArtifactoryCrowdClientImpl.class);
    private CentralConfigService centralConfigService;
    private UserGroupService userGroupService;
    private CrowdHttpAuthenticator httpAuthenticator;
    private CrowdClientProvider crowdClientProvider;
    // Guards lazy re-initialisation in isCrowdAvailable so concurrent callers don't each build a
    // client and test the connection.
    private final Object initClientLock = new Object();

    // Wired with the config and user services only; the Crowd client is created later by init, not
    // here.
    @Autowired
    @SuppressWarnings("unused")
    ArtifactoryCrowdClientImpl(CentralConfigService centralConfigService, UserGroupService userGroupService) {
        this.centralConfigService = centralConfigService;
        this.userGroupService = userGroupService;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void init() {
        // A fresh default provider is set on every init, so reload also replaces any provider
        // given through setCrowdClientProvider.
        setCrowdClientProvider(new CrowdClientProvider());
        initClient();
    }

    // Called with the previous descriptor after a change to proxies or Crowd settings; it reads
    // the new descriptor from the config service and compares the two.
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        CentralConfigDescriptor newDescriptor = centralConfigService.getDescriptor();
        CrowdSettings oldSettings = oldDescriptor.getSecurity().getCrowdSettings();
        CrowdSettings newSettings = newDescriptor.getSecurity().getCrowdSettings();
        ProxyDescriptor oldDefaultProxy = oldDescriptor.getDefaultProxy();
        ProxyDescriptor newDefaultProxy = newDescriptor.getDefaultProxy();

        // If differences are detected in the crowd settings – recreates the Crowd client
        if (oldSettings == null ||
                !oldSettings.equals(newSettings) ||
                httpAuthenticator == null ||
                (oldDefaultProxy == null && newDefaultProxy != null) ||
                !EqualsBuilder.reflectionEquals(oldDefaultProxy, newDefaultProxy)) {
            // Rebuilds when there were no old Crowd settings, when they differ, when no
            // authenticator exists yet (so a reload retries a failed connection), or when the
            // default proxy changed, compared field by field through reflection.
            init();
        }
    }

    // Builds a throwaway client from the given settings plus the current default proxy and tests
    // it, leaving the shared authenticator untouched; any Crowd failure propagates to the caller.
    @Override
    public void testCrowdConnection(CrowdSettings settings) throws InvalidAuthenticationException, OperationFailedException, ApplicationPermissionException {
        ProxyDescriptor proxyDescriptor = centralConfigService.getDescriptor().getDefaultProxy();
        ClientPropertiesImpl properties = CrowdClientPropertiesFactory.create(proxyDescriptor, settings);
        CrowdClient crowdClient = new RestCrowdClientFactory().newInstance(properties);
        crowdClient.testConnection();
    }

    @Override
    public boolean isCrowdAvailable() {
        // Every call made while the authenticator is null re-runs initClient, including a
        // connection test, so an unreachable Crowd server is contacted again on each such call.
        if (httpAuthenticator == null) {
            synchronized (initClientLock) {
                // check again if the authenticator is initialised in case another thread already initialised it.
                if (httpAuthenticator == null) {
                    initClient();
                }
            }
        }
        // Still null here when Crowd is disabled or the connection test in initClient failed.
        return (httpAuthenticator != null);
    }

    @Override
    public boolean requestHasSsoToken(HttpServletRequest request) {
        if (!isCrowdAvailable()) {
            return false;
        }
        try {
            // An unparsable token is handled the same as a missing one, so callers only see true
            // for a non-empty, readable token.
            return StringUtils.isNotEmpty(httpAuthenticator.getToken(request));
        } catch (InvalidTokenException e) {
            log.debug("No valid Crowd SSO token, found: {}", e.getMessage());
            return false;
        }
    }

    // Decides whether a session authenticated through Crowd must be checked against Crowd again;
    // sessions authenticated any other way are never sent back.
    @Override
    public boolean requiresReauthentication(HttpServletRequest request) {
        Authentication authentication = SessionUtils.getAuthentication(request);
        boolean authenticatedByCrowd = (authentication instanceof CrowdAuthenticationToken);
        if (!authenticatedByCrowd) {
            return false;
        }
        // A Crowd-authenticated session with Crowd now unavailable must re-authenticate rather
        // than be trusted.
        if (!isCrowdAvailable()) {
            return true;
        }
        // if SSO is enabled, make sure that there is a token
        boolean hasToken = requestHasSsoToken(request);
        if (httpAuthenticator.isUseSso() && !hasToken) {
            return true;
        }

        // Passing false means no session is created just to check it; a missing session forces
        // re-authentication.
        HttpSession session = request.getSession(false);
        if (session == null) { // has a Crowd granting token but no session
            return true;
        }

        CrowdAuthenticationToken crowdAuthentication = (CrowdAuthenticationToken) authentication;
        try {
            // In SSO mode the token stored in the authentication must match the request's current
            // token, so a logout or login as someone else in Crowd invalidates this session.
            if (httpAuthenticator.isUseSso() && !crowdAuthentication.getUserToken().equals(
                    httpAuthenticator.getToken(request))) {
                return true;
            }
        } catch (InvalidTokenException e) {
            log.warn("Invalid Crowd SSO token: {}", e.getMessage());
            return true;
        }

        ClientProperties clientProperties = httpAuthenticator.getClientProperties();
        // A validation interval of zero or less turns periodic re-validation off and the method
        // ends with false.
        if (clientProperties.getSessionValidationInterval() > 0) {
            Object attributeValue = session.getAttribute(clientProperties.getSessionLastValidation());
            if (attributeValue != null) {
                Date lastValidation = (Date) attributeValue;

                // check the session should still be valid
                //One minute = 60,000 ms
                long tonextValidation = lastValidation.getTime() + (60000 * clientProperties.getSessionValidationInterval());
                long now = System.currentTimeMillis();
                return (tonextValidation <= now);
            }
            // must validate anyway
            return true;
        }
        return false;
    }

    /**
     * This authentication implementation will use the username/pass to check if the user exists in crowd
     */
    @Override
    public Authentication authenticateLoginRequest(Authentication authentication) throws
            ApplicationAccessDeniedException, InvalidAuthenticationException, ExpiredCredentialException,
            InactiveAccountException, InvalidTokenException, OperationFailedException, ApplicationPermissionException, UserNotFoundException {

        // A null authentication gives a null result rather than an exception.
        if (authentication == null) {
            return null;
        }
        // String.valueOf turns a null principal into the text "null"; null credentials become an
        // empty string.
        String username = String.valueOf(authentication.getPrincipal());
        String credentials = "";
        Object credentialsObject = authentication.getCredentials();
        if (credentialsObject != null) {
            credentials = credentialsObject.toString();
        }
        Object details = authentication.getDetails();

        // Direct-authentication mode checks the password against Crowd and issues a token-less
        // authentication; the SSO branches below obtain a Crowd SSO token.
        if (!httpAuthenticator.isUseSso()) {
            return authenticateWithoutSso(username, credentials);
        }

        //Need to get the token for the user and create a crowd authentication object
        //with it
        String userToken;
        // UI logins authenticate through the current thread's request and response so the
        // authenticator can handle the SSO token on them, then read the token back from the
        // request.
        if (details instanceof UiAuthenticationDetails) {
            HttpServletRequest request = RequestThreadLocal.getRequest();
            HttpServletResponse response = ResponseThreadLocal.getResponse();
            httpAuthenticator.authenticate(request, response, username, credentials);
            userToken = httpAuthenticator.getToken(request);
        } else {
            //Probably a basic http auth request - do the filter authentication
            //short path
            ClientProperties clientProperties = httpAuthenticator.getClientProperties();
            // Other logins authenticate straight against Crowd with no validation factors, getting
            // a token without touching any HTTP request or response.
            CrowdClient client = httpAuthenticator.getClient();
            userToken = client.authenticateSSOUser(new UserAuthenticationContext(username, new PasswordCredential(credentials), new ValidationFactor[]{}, clientProperties.getApplicationName()));
        }

        return createAuthentication(username, credentials, userToken);
    }

    // Package-private so code in the same package can supply another client factory; it only takes
    // effect for the next initClient call that doesn't go through init.
    void setCrowdClientProvider(CrowdClientProvider crowdClientProvider) {
        this.crowdClientProvider = crowdClientProvider;
    }

    private Authentication authenticateWithoutSso(String username, String credentials) throws
            ApplicationPermissionException, InvalidAuthenticationException,
            OperationFailedException, InactiveAccountException, UserNotFoundException, ExpiredCredentialException {
        CrowdClient client = httpAuthenticator.getClient();
        // Throws if Crowd rejects the credentials, so nothing below runs for a failed login.
        User crowdUser = client.authenticateUser(username, credentials);
        HttpServletRequest request = RequestThreadLocal.getRequest();
        // Local user details and session are updated only when a request is bound to the thread;
        // the returned authentication is built either way.
        if (request != null) {
            updateUserDetails(request, crowdUser, "", false);
        }
        return createAuthentication(username, credentials, "");
    }

    // Shared by both login paths to turn a Crowd-verified username into a local
    // CrowdAuthenticationToken carrying the given SSO token, empty in direct mode.
    protected Authentication createAuthentication(String username, String credentials, String token) {
        InfoFactory infoFactory = InfoFactoryHolder.get();
        // Works on a copy of the stored user so changes are only persisted through the explicit
        // updateUser below.
        MutableUserInfo user = infoFactory.copyUser(
                userGroupService.findOrCreateExternalAuthUser(username, !isAutoUserCreationEnabled(), isAllowUserToAccessProfile())
        );

        // Collects "something changed" from the email and group steps so the user is written at
        // most once.
        AtomicBoolean userDataChanged = new AtomicBoolean(false);

        updateUserEmail(username, user, userDataChanged);

        log.debug("Loading Crowd groups");
        populateGroups(username, user, userDataChanged);
        log.debug("Finished Loading Crowd groups");

        // Effective admins always get an updatable profile, whatever the profile-access setting.
        if (user.isEffectiveAdmin()) {
            user.setUpdatableProfile(true);
        }

        // Transient users are never saved; others are saved only when the email or groups changed.
        if (!user.isTransientUser() && userDataChanged.get()) {
            log.debug("updating user");
            userGroupService.updateUser(user, false);
        }
        SimpleUser simpleUser = new SimpleUser(user);
        return new CrowdAuthenticationToken(simpleUser, credentials, simpleUser
                .getAuthorities(), token);
    }

    // Adds local groups that mirror the user's Crowd groups and then drops stale Crowd-realm
    // groups; when Crowd is unavailable the user's groups are left unchanged.
    private void populateGroups(String username, MutableUserInfo user, AtomicBoolean userDataChanged) {
        if (!isCrowdAvailable()) {
            // no crowd configuration
            return;
        }
        // Crowd group names come back lower-cased, so the local lookups below use lower-case
        // names.
        Set<CrowdGroup> groupList = findCrowdGroups(username, null);

        boolean groupsAssociatedToUser = false;
        if (!groupList.isEmpty()) {
            Set<UserGroupInfo> currentUserGroups = user.getGroups();
            InfoFactory infoFactory = InfoFactoryHolder.get();

            Map<String, GroupInfo> artifactoryExternalGroups = getExternalCrowdGroups(groupList);
            for (CrowdGroup group : groupList) {
                MutableGroupInfo groupToFind = infoFactory.createGroup(group.getGroupName());
                // Only local groups whose realm is "crowd" count; a local group of the same name
                // in another realm is never added.
                boolean groupExistsArtifactory = artifactoryExternalGroups.values().contains(groupToFind);
                // Marks a change when a matching local Crowd group is not already among the user's
                // groups, which forces the group list to be saved even if nothing is removed.
                if (!isInGroup(group.getGroupName(), currentUserGroups) && groupExistsArtifactory) {
                    groupsAssociatedToUser = true;
                }
                if (groupExistsArtifactory) {
                    //This external group exists in artifactory, we can add it
                    user.addGroup(artifactoryExternalGroups.get(group.getGroupName()));
                }
            }
        }

        // Runs even when Crowd returned no groups, in which case every group with realm "crowd" is
        // removed from the user.
        syncArtifactoryAndLdapUserGroup(user, groupList, groupsAssociatedToUser, userDataChanged);
    }

    // Maps group name to local group, keeping only groups whose realm is "crowd".
    private Map<String, GroupInfo> getExternalCrowdGroups(Set<CrowdGroup> groupList) {
        List<String> groupNames = groupList.stream().map(CrowdGroup::getGroupName).collect(Collectors.toList());
        return userGroupService.getAllGroupsByGroupNames(groupNames)
                .entrySet().stream()
                .filter(map -> map.getValue().getRealm().equals("crowd"))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    private boolean isInGroup(String groupName, Set<UserGroupInfo> currentUserGroups) {
        // Membership is checked with a UserGroupImpl built from the name and the fixed realm value
        // "realm".
        return currentUserGroups.contains(new UserGroupImpl(groupName, "realm"));
    }

    // Keeps every non-Crowd group and each Crowd-realm group still reported by Crowd; the user's
    // groups are replaced only when something was dropped or added.
    private void syncArtifactoryAndLdapUserGroup(MutableUserInfo user, Set<CrowdGroup> crowdGroups,
            boolean groupsAssociatedToUser, AtomicBoolean userDataChanged) {
        Set<UserGroupInfo> syncedList;
        Set<UserGroupInfo> groupInfos = user.getGroups();
        syncedList = new HashSet<>();
        for (UserGroupInfo groupInfo : groupInfos) {
            boolean success = true;
            if (isLdapGroup(groupInfo)) {
                // Lookup builds a CrowdGroup with the user's group name and an empty description.
                if (!isUserGroupValid(crowdGroups, groupInfo)) {
                    success = false;
                }
            }
            if (success) {
                syncedList.add(groupInfo);
            }
        }
        if (isUserGroupsHasBeenChanged(groupInfos, syncedList) || groupsAssociatedToUser) {
            userDataChanged.set(true);
            user.setGroups(syncedList);
        }
    }

    // The synced set is always a subset of the current groups, so a smaller size means at least
    // one stale Crowd group was removed; for example 3 groups with one stale gives 2 < 3, true.
    private boolean isUserGroupsHasBeenChanged(Set<UserGroupInfo> groupInfos, Set<UserGroupInfo> syncedList) {
        return syncedList.size() < groupInfos.size();
    }

    private boolean isUserGroupValid(Set<CrowdGroup> crowdGroups, UserGroupInfo groupInfo) {
        return crowdGroups.contains(new CrowdGroup(groupInfo.getGroupName(), ""));
    }

    // Despite the name, this tests for the "crowd" realm, the same realm used when groups and
    // users are synced here.
    private boolean isLdapGroup(UserGroupInfo groupInfo) {
        return "crowd".equals(groupInfo.getRealm());
    }

    @Override
    public void authenticateSsoRequest(HttpServletRequest request, HttpServletResponse response)
            throws ApplicationAccessDeniedException, InvalidTokenException, InvalidAuthenticationException,
            InactiveAccountException, OperationFailedException, ApplicationPermissionException {
        // Does nothing when Crowd is unavailable or in direct mode, leaving the request
        // unauthenticated.
        if (!isCrowdAvailable() || !httpAuthenticator.isUseSso()) {
            return;
        }
        User crowdUser = httpAuthenticator.getUser(request);
        // A user resolved from the request's token but not yet authenticated there is logged in by
        // name without a password check.
        if (!httpAuthenticator.isAuthenticated(request, response)) {
            httpAuthenticator.authenticateWithoutValidatingPassword(request, response, crowdUser.getName());
        }
        // Passing false leaves session creation to SessionUtils without forcing a new one.
        updateUserDetails(request, crowdUser, httpAuthenticator.getToken(request), false);
    }

    @Override
    public void authenticateSsoRequest(String ssoToken, HttpServletRequest request, HttpServletResponse response) {
        try {
            if (!isCrowdAvailable() || !httpAuthenticator.isUseSso()) {
                String error = "SSO Request detected but SSO is not configured or enabled";
                log.debug(error);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, error);
                return;
            }
            authenticateUser(ssoToken, request, response);
        } catch (IOException e) {
            log.error("Failed to set response", e);
        }
    }

    // Resolves the Crowd user from the token; a null user or invalid token gives 401, any other
    // failure 500, and success signs the user in with a new session.
    private void authenticateUser(String ssoToken, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            User crowdUser = httpAuthenticator.getUser(ssoToken);
            if (crowdUser != null) {
                updateUserDetails(request, crowdUser, ssoToken, true);
            } else {
                String error = "Cannot find user using given SSO token";
                log.debug(error);
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, error);
            }
        } catch (InvalidTokenException e) {
            log.debug("Can't validate user against crowd", e);
            String error = "Token is not valid (user not logged-in in Crowd server)";
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, error);
        } catch (Exception e) {
            String error = "Something went wrong while trying to lookup SSO user";
            log.error(error, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, error);
        }
    }

    // Common sign-in step for SSO: syncs the local user from Crowd, stores a
    // CrowdAuthenticationToken in the session, and records the login time and remote address.
    private void updateUserDetails(HttpServletRequest request, User crowdUser,
            String ssoToken, boolean createSession) {

        InfoFactory infoFactory = InfoFactoryHolder.get();
        MutableUserInfo user = infoFactory.copyUser(
                userGroupService.findOrCreateExternalAuthUser(crowdUser.getName(), !isAutoUserCreationEnabled())
        );

        // Users found under another or blank realm are moved to "crowd" and saved immediately,
        // before the email and group sync below.
        if (StringUtils.isBlank(user.getRealm()) || !"crowd".equals(user.getRealm())) {
            // ensure the correct realm
            user.setRealm("crowd");
            if (!user.isTransientUser()) {
                userGroupService.updateUser(user, false);
            }
        }

        AtomicBoolean userDataChanged = new AtomicBoolean(false);

        updateUserEmail(crowdUser.getName(), user, userDataChanged);

        log.debug("Loading Crowd groups");
        populateGroups(crowdUser.getName(), user, userDataChanged);
        log.debug("Finished Loading Crowd groups");

        // The user is saved when the email or the groups changed.
        if (!user.isTransientUser() && userDataChanged.get()) {
            userGroupService.updateUser(user, false);
        }


        SimpleUser simpleUser = new SimpleUser(user);
        Authentication newAuthentication = new CrowdAuthenticationToken(simpleUser, "", simpleUser
                .getAuthorities(), ssoToken);

        // createSession controls whether a session is created when none exists; only the
        // token-based SSO path passes true.
        SessionUtils.setAuthentication(request, newAuthentication, createSession);

        //Set the authentication to the security context to allow session cleaning
        //from logout request
        SecurityContextHolder.getContext().setAuthentication(newAuthentication);

        //Fill users last artifactory login time
        userGroupService.updateUserLastLogin(crowdUser.getName(), System.currentTimeMillis(), request.getRemoteAddr());
    }

    // Copies a non-blank Crowd email onto the user, ignoring case differences so "A@x" vs "a@x"
    // causes no save; a Crowd lookup failure is logged and the email left as is.
    private void updateUserEmail(String userName, MutableUserInfo user, AtomicBoolean userDataChanged) {
        CrowdClient client = httpAuthenticator.getClient();
        User cowdUser;
        try {
            cowdUser = client.getUser(userName);
        } catch (Exception e) {
            String message = String.format("Unable to retrieve user: '%s' email address from Crowd", userName);
            log.error(message);
            log.debug(message, e);
            return;
        }
        if (cowdUser != null) {
            // update the mail address of the user
            String crowdMail = cowdUser.getEmailAddress();
            if (StringUtils.isNotBlank(crowdMail) &&
                    !StringUtils.equalsIgnoreCase(crowdMail, user.getEmail())) {
                userDataChanged.set(true);
                user.setEmail(crowdMail);
            }
        }
    }

    @Override
    public void logOffSso(HttpServletRequest request, HttpServletResponse response) {
        // Logout against Crowd only happens in SSO mode with a live authenticator; otherwise it is
        // skipped silently.
        if (!isCrowdAvailable() || !httpAuthenticator.isUseSso()) {
            return;
        }
        httpAuthenticator.logout(request, response);
    }

    @Override
    public Set<CrowdGroup> findCrowdGroups(String name, CrowdSettings currentCrowdSettings) {
        Set<CrowdGroup> groups = Sets.newHashSet();
        try {
            CrowdClient client;
            if (currentCrowdSettings != null) {
                ProxyDescriptor proxyDescriptor = centralConfigService.getDescriptor().getDefaultProxy();
                ClientPropertiesImpl clientProperties = CrowdClientPropertiesFactory.create(proxyDescriptor, currentCrowdSettings);
                client = new RestCrowdClientFactory().newInstance(clientProperties);
            } else {
                if (httpAuthenticator != null) {
                    client = httpAuthenticator.getClient();
                } else {
                    return groups;
                }
            }
            Set<CrowdGroup> groupSet = findCrowdGroups(client, name);
            groups.addAll(groupSet);
            return groups;
        } catch (ApplicationPermissionException | InvalidAuthenticationException e) {
            throw new AuthenticationServiceException("Unable to retrieve Crowd groups: " + e.getMessage(), e);
        } catch (ObjectNotFoundException e) {
            throw new IllegalStateException("Unable to retrieve Crowd groups", e);
        } catch (OperationFailedException e) {
            throw new UsernameNotFoundException("Unable to retrieve Crowd groups", e);
        }
    }

    // A blank name lists all groups; otherwise it returns the user's groups including nested
    // memberships, with start index and page size taken from ConstantValues.
    private Set<CrowdGroup> findCrowdGroups(CrowdClient client, String name) throws ObjectNotFoundException,
            InvalidAuthenticationException, OperationFailedException, ApplicationPermissionException {
        Set<CrowdGroup> groups = Sets.newHashSet();
        if (client == null) {
            return groups;
        }
        List<Group> foundGroups;
        if (StringUtils.isBlank(name)) {
            foundGroups = client.searchGroups(NullRestrictionImpl.INSTANCE, ConstantValues.securityCrowdGroupStartIndex.getInt(), ConstantValues.securityCrowdMaxGroupResults.getInt());
        } else {
            foundGroups = client.getGroupsForNestedUser(name, ConstantValues.securityCrowdGroupStartIndex.getInt(), ConstantValues.securityCrowdMaxGroupResults.getInt());
        }
        if (foundGroups != null) {
            for (Group foundGroup : foundGroups) {
                // Inactive Crowd groups are skipped, and names are lower-cased so lookups ignore
                // the case used in Crowd.
                if (foundGroup.isActive()) {
                    groups.add(new CrowdGroup(foundGroup.getName().toLowerCase(), foundGroup.getDescription()));
                }
            }
        }
        return groups;
    }

    @Override
    public boolean findUser(String username) {
        // Unavailable Crowd means the user is reported as not found.
        if (!isCrowdAvailable()) {
            return false;
        }
        try {
            User user = httpAuthenticator.getClient().getUser(username);
            return user != null;
        } catch (ApplicationPermissionException | CrowdException e) {
            // The full exception is logged only at debug level; the error line carries just the
            // username.
            log.debug("Unable to find Crowd user: '{}'", username, e);
            log.error("Unable to find Crowd user: '{}'", username);
            return false;
        }
    }

    // Auto-creation needs a live Crowd connection, integration enabled and the no-auto-creation
    // flag off; its negation is passed to findOrCreateExternalAuthUser.
    private boolean isAutoUserCreationEnabled() {
        if (!isCrowdAvailable()) {
            return false;
        }
        CrowdSettings crowdSettings = centralConfigService.getDescriptor().getSecurity().getCrowdSettings();
        return crowdSettings.isEnableIntegration() && !crowdSettings.isNoAutoUserCreation();
    }

    // Profile access needs a live Crowd connection, integration enabled and the allow-profile flag
    // on.
    private boolean isAllowUserToAccessProfile() {
        if (!isCrowdAvailable()) {
            return false;
        }
        CrowdSettings crowdSettings = centralConfigService.getDescriptor().getSecurity().getCrowdSettings();
        return crowdSettings.isEnableIntegration() && crowdSettings.isAllowUserToAccessProfile();
    }

    /**
     * Create the HTTP authenticator for connection to the Crowd server passed in the
     * config descriptor
     */
    private void initClient() {
        // Disabled or missing Crowd settings clear the authenticator, so Crowd becomes unavailable
        // immediately.
        CrowdSettings crowdSettings = centralConfigService.getDescriptor().getSecurity().getCrowdSettings();
        if (crowdSettings == null || !crowdSettings.isEnableIntegration()) {
            if(httpAuthenticator != null){
                httpAuthenticator = null;
            }
            return;
        }

        ProxyDescriptor proxyDescriptor = centralConfigService.getDescriptor().getDefaultProxy();
        ClientPropertiesImpl clientProperties = CrowdClientPropertiesFactory.create(proxyDescriptor, crowdSettings);
        CrowdClient client = crowdClientProvider.get(clientProperties);
        try {
            // The authenticator is only assigned after a successful connection test, so a non-null
            // value always belongs to a server that answered at init time.
            client.testConnection();
            // SSO mode is the opposite of the direct-authentication setting.
            boolean useSso = !crowdSettings.isDirectAuthentication();
            httpAuthenticator = new CrowdHttpAuthenticator(client, clientProperties, useSso);
        } catch (Exception e) {
            log.warn("An error occurred while configuring a connection to Atlassian Crowd: {}", e.getMessage());
            // Clearing the authenticator on failure lets a later isCrowdAvailable call try again.
            httpAuthenticator = null;
        }
    }

    @Override
    public CrowdHttpAuthenticator getHttpAuthenticator() {
        return this.httpAuthenticator;
    }

    // Builds REST Crowd clients; initClient obtains its client through this object rather than
    // calling the factory directly.
    static class CrowdClientProvider {
        CrowdClient get(ClientProperties clientProperties) {
            return new RestCrowdClientFactory().newInstance(clientProperties);
        }
    }
}
