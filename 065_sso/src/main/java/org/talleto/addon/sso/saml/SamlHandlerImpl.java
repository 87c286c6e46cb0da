/*
 * Handles SAML single sign-on for the web application, in both directions. Outbound, it builds
 * identity-provider login and logout URLs that carry an encoded SAML request, plus an optional
 * relay state on login. Inbound, a login response is base64-decoded and parsed with the shared
 * parser pool, then checked through a SamlResolver for audience (if configured) and signature, and
 * mined for user name, groups, email and session index. The user is then found or created and
 * updated, the session is replaced by a SamlAuthenticationToken, pluggable additive providers run,
 * and the browser is redirected. OpenSAML and the parser pool must be bootstrapped by init or
 * reload before any response is parsed, and SAML settings are re-read from central config on every
 * use.
 */
package org.talleto.addon.sso.saml;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.sso.saml.auth.SamlAuthenticationToken;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.UserGroupService;
import org.talleto.config.CentralConfigKey;
import org.talleto.config.InternalCentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.security.sso.SamlSettings;
import org.talleto.factory.InfoFactoryHolder;
import org.talleto.security.AuthenticationHelper;
import org.talleto.security.GroupInfo;
import org.talleto.security.MutableUserInfo;
import org.talleto.security.PluggableAuthenticationProviderIfc;
import org.talleto.security.RealmAwareAuthenticationManager;
import org.talleto.security.SimpleUser;
import org.talleto.security.SingleSignOnService;
import org.talleto.security.UserInfo;
import org.talleto.spring.Reloadable;
import org.talleto.util.CollectionUtils;
import org.talleto.util.HttpUtils;
import org.talleto.util.SessionUtils;
import org.talleto.version.CompoundVersionDetails;
import org.talleto.webapp.servlet.HttpArtifactoryRequest;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.common.config.diff.DataDiff;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.logout.LogoutHandler;

/**
 * The annotation orders this bean's init after the internal central config service and names the
 * SAML settings key it listens on; reload below is the hook that reacts to configuration changes.
 */
@Reloadable(beanClass = SamlHandler.class, initAfter = InternalCentralConfigService.class,
        listenOn = CentralConfigKey.securitySamlSettings)
public class SamlHandlerImpl implements SamlHandler {
    private static final Logger log = LoggerFactory.getLogger(SamlHandlerImpl.class);

    /**
     * The key already ends in "=", so appendParamKey can add it and the encoded value can follow
     * directly. RELAY_STATE has no "=" because it is also read as a plain request parameter name
     * in doResponseRedirect.
     */
    private static final String SAML_REQUEST_PARAM_KEY = "SAMLRequest=";
    public final static String RELAY_STATE = "RelayState";

    private final CentralConfigService centralConfigService;
    private final SingleSignOnService singleSignOnService;
    private final SamlResolverFactory samlResolverFactory;
    private final SamlUrlManager samlUrlManager = new SamlUrlManager();
    /**
     * Set only once InitializationService.initialize succeeds and never reset, so reload retries
     * the bootstrap only until it has succeeded once.
     */
    private boolean openSamlHasSuccessfullyInitialized;

    /**
     * Shared by every response parse through buildResponseFromXml; it is configured and
     * initialized in initializeOpenSaml, which must run first.
     */
    private final BasicParserPool basicParserPool = new BasicParserPool();

    @Autowired
    public SamlHandlerImpl(CentralConfigService centralConfigService, SingleSignOnService singleSignOnService,
            SamlResolverFactory samlResolverFactory) {
        this.centralConfigService = centralConfigService;
        this.singleSignOnService = singleSignOnService;
        this.samlResolverFactory = samlResolverFactory;
    }

    @Override
    public void init() {
        // When integration is disabled at startup, nothing is bootstrapped here; reload does it
        // later once the settings enable integration.
        if (samlIntegrationEnabled()) {
            initializeOpenSaml();
        }
    }

    @Override
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        // This covers both an earlier failed bootstrap and integration that was switched on after
        // startup. After one success, later reloads skip this step.
        if (!openSamlHasSuccessfullyInitialized && samlIntegrationEnabled()) {
            initializeOpenSaml();
        }
    }

    private boolean samlIntegrationEnabled() {
        // Missing settings count as disabled. Each getSamlSettings call reads the current
        // descriptor again.
        return getSamlSettings() != null && getSamlSettings().isEnableIntegration();
    }

    /**
     * Order matters: OpenSAML is bootstrapped first, and namespace awareness must be set on the
     * pool before initialize. Failures are only logged, never thrown. If the pool fails after the
     * bootstrap succeeded, the flag is already true, so reload will not call this again.
     */
    public void initializeOpenSaml() {
        try {
            InitializationService.initialize();
            openSamlHasSuccessfullyInitialized = true;
            basicParserPool.setNamespaceAware(true);
            basicParserPool.initialize();
        } catch (ComponentInitializationException e) {
            log.error("Failed to initialize basicParserPool", e);
        } catch (InitializationException e) {
            log.error("Failed to bootstrap Open SAML.", e);
        }
    }

    @Override
    public void handleLoginResponse(HttpServletRequest request, HttpServletResponse response,
            Map<String, List<String>> samlResponseFromParam) throws SamlException {
        log.debug("Handling SAML login response");
        // The encoded response comes either from the request or from the pre-parsed parameter map,
        // as SamlUtils decides.
        String samlResponseParam = SamlUtils.resolveSamlResponseParam(request, samlResponseFromParam);
        // The cast means any parsed status response that is not a login Response fails with a
        // ClassCastException.
        Response samlResponse = decodeAndBuildLoginResponseFromXML(samlResponseParam);
        SamlSettings samlSettings = getSamlSettings();
        // The resolver binds this response to the current settings; every check and attribute
        // lookup below goes through it.
        SamlResolver samlResolver = samlResolverFactory.createSamlResolver(samlResponse, samlSettings);

        // The audience check runs only when enabled, against the servlet context URL, but the
        // signature check always runs. Both come before any user data is read, so a SamlException
        // stops the method before the session is touched.
        if (samlSettings.isVerifyAudienceRestriction()) {
            verifyAudienceRestriction(samlResolver, HttpUtils.getServletContextUrl(request));
        }
        verifySignature(samlResolver);

        String username = samlResolver.resolveUserName();
        Set<String> groups = null;
        String mail = null;
        if (samlSettings != null) {
            // SAML groups syncing is only if 'syncGroups' is true and there is a specific 'groupAttribute' configured
            boolean syncGroups = samlSettings.isSyncGroups();
            // For example, syncGroups true with groupAttribute "memberOf" reads the groups from
            // the response. syncGroups true with a blank attribute gives an empty set, so
            // shouldUpdateUserGroups later skips group assignment.
            if (syncGroups && StringUtils.isNotBlank(samlSettings.getGroupAttribute())) {
                groups = samlResolver.resolveGroups(samlSettings.getGroupAttribute());
            } else {
                groups = Collections.emptySet();
            }
            log.debug("resolved number of SAML groups: '{}'", CollectionUtils.isNullOrEmpty(groups) ? 0 : groups.size());

            //resolve SAML user mail
            String emailAttribute = samlSettings.getEmailAttribute();
            // Without a configured email attribute, mail stays null and createOrUpdateUserIfNeeded
            // keeps the user's existing email.
            if (StringUtils.isNotBlank(emailAttribute)) {
                mail = samlResolver.resolveEmail(emailAttribute);
                if (StringUtils.isNotBlank(mail)) {
                    log.debug("resolved SAML email: '{}'", mail);
                }
            }
        }
        log.debug("resolved SAML username: '{}'", username);
        // The session index is stored in the token so that generateSamlLogoutRedirectUrl can later
        // put it into the logout request.
        String sessionIndex = samlResolver.resolveSessionIndex();
        UserInfo userInfo = loginToArtifactory(username, groups, mail, sessionIndex, request);

        doResponseRedirect(request, response, username, userInfo);

    }

    private void doResponseRedirect(HttpServletRequest request, HttpServletResponse response, String username,
            UserInfo userInfo) throws SamlException {
        // RelayState is handed to the single sign-on service as a token to extract and verify. A
        // missing or unverifiable value yields an empty Optional, which leads to the home page.
        Optional<JwtAccessToken> jwtAccessToken =
                singleSignOnService.extractAndVerifyToken(request.getParameter(RELAY_STATE));
        // A token whose redirect URL is absent or blank also falls back to the home page. For
        // example, a redirect of "" is mapped to "" and then removed by the filter.
        Optional<String> redirectTarget = jwtAccessToken
                .map(token -> singleSignOnService.extractRedirectUrlFromToken(token).orElse(""))
                .filter(StringUtils::isNotBlank);

        if (!redirectTarget.isPresent()) {
            samlUrlManager.redirectToHomePagelUrl(request, response);
        } else {
            // The extra OpenID parameters come from the same token and are folded into the final
            // target URL together with the user name and user info.
            Map<String, String> extraArgs = singleSignOnService.extractExtraOpenidParameters(jwtAccessToken.get());
            samlUrlManager.redirectToPage(response,
                    singleSignOnService
                            .getRedirectTargetUrlWithToken(username, userInfo, redirectTarget.get(), extraArgs));
        }
    }

    @Override
    public void handleLoginRequest(HttpServletRequest request, HttpServletResponse response) throws SamlException {
        log.debug("Sending SAML login request");
        // Passing null means appendSamlRelayStateParameterIfNeeded adds no RelayState to a plain
        // login.
        String samlRedirectMessage = generateSamlLoginRedirectURLMessage(request, null);
        samlUrlManager.redirect(samlRedirectMessage, response);
    }

    @Override
    public String generateSamlLogoutRedirectUrl(HttpServletRequest request,
                                                HttpServletResponse response) throws SamlException {
        log.debug("Sending SAML logout request");
        Authentication authentication = SessionUtils.getAuthentication(request);
        String samlRedirectMessage = "";
        // Only a SAML-authenticated session triggers local logout and an IdP logout URL; every
        // other case returns the empty string. The token was captured before the logout handlers
        // run, so its session index is still available afterwards.
        if (authentication instanceof SamlAuthenticationToken) {
            logoutFromArtifactory(request, response);
            String sessionIndex = ((SamlAuthenticationToken) authentication).getSessionIndex();
            samlRedirectMessage = generateSamlLogoutRedirectURLMessage(sessionIndex);
        }
        return samlRedirectMessage;
    }

    @Override
    public boolean isSamlAuthentication(HttpServletRequest request, HttpServletResponse response) {
        Authentication authentication = SessionUtils.getAuthentication(request);
        // instanceof is false for null, so a session with no authentication returns false.
        return authentication instanceof SamlAuthenticationToken;
    }

    /**
     * Builds the IdP login URL carrying the encoded SAML request and, if given, the relay state.
     */
    @Override
    public String generateSamlLoginRedirectURLMessage(HttpServletRequest request,
            String redirectToOnSuccess) throws SamlException {
        // A login URL without "?" gets "?SAMLRequest=" followed by the encoded request; a URL that
        // already has a query gets "&SAMLRequest=" instead.
        String singleSignOnURL = getSamlSettings().getLoginUrl();
        String authenticationRequestEncoded = generateSamlLoginRequestEncoded(request);

        StringBuilder sb = new StringBuilder();
        sb.append(singleSignOnURL);
        appendParamKey(sb, SAML_REQUEST_PARAM_KEY);
        sb.append(authenticationRequestEncoded);

        // By this point the URL always contains "?", so a relay state is always joined with "&".
        appendSamlRelayStateParameterIfNeeded(redirectToOnSuccess, sb);
        return sb.toString();
    }

    private void appendSamlRelayStateParameterIfNeeded(String redirectToOnSuccess, StringBuilder sb) {
        // A blank value adds nothing. A non-blank value is appended exactly as given, with no
        // encoding done here.
        if (StringUtils.isNotBlank(redirectToOnSuccess)) {
            appendParamKey(sb, RELAY_STATE + "=");
            sb.append(redirectToOnSuccess);
        }
    }

    /* package private */ String generateSamlLoginRequestEncoded(HttpServletRequest request) throws SamlException {
        // The XML comes from generateSamlLoginRequestXml and is turned into its URL form by
        // SamlUtils.
        return SamlUtils.encodeSAMLMessage(generateSamlLoginRequestXml(request));
    }

    /* package private */ String generateSamlLogoutRedirectURLMessage(String sessionIndex) throws SamlException {
        // Built the same way as the login URL but against the configured logout URL, and never
        // with a relay state.
        String logoutRequest = generateSamlLogoutRequestEncoded(sessionIndex);
        String singleSignOnURL = getSamlSettings().getLogoutUrl();

        StringBuilder sb = new StringBuilder();
        sb.append(singleSignOnURL);
        appendParamKey(sb, SAML_REQUEST_PARAM_KEY);
        sb.append(logoutRequest);

        return sb.toString();
    }

    /* package private */ String generateSamlLogoutRequestEncoded(String sessionIndex) throws SamlException {
        return SamlUtils.encodeSAMLMessage(generateSamlLogoutRequestXml(sessionIndex));
    }

    /*package private*/ UserInfo loginToArtifactory(String username, Set<String> groups, String email,
            String sessionIndex, HttpServletRequest request) {
        // invalidate the current session
        request.getSession().invalidate();
        // The session was invalidated just above, so any earlier authentication in it is dropped
        // before the new user is resolved.
        UserInfo userInfo = createOrUpdateUserIfNeeded(username, groups, email, request.getRemoteAddr());
        // The authorities come from the returned copy, which already carries any groups that
        // updateUserGroups added.
        SimpleUser user = new SimpleUser(userInfo);
        // set user in the security context
        Authentication auth = new SamlAuthenticationToken(user, user.getAuthorities(), sessionIndex);
        // The token is placed both in the HTTP session and in the current thread's security
        // context, so the current request is already authenticated.
        SessionUtils.setAuthentication(request, auth, true);
        SecurityContextHolder.getContext().setAuthentication(auth);
        // authenticate additives
        authenticateAdditives(request);
        return userInfo;
    }

    /*package private*/ UserInfo createOrUpdateUserIfNeeded(String username, Set<String> groups,
            String email, String clientAddress) {
        // True here means a missing user is not created (only a transient, unsaved one is used).
        boolean noAutoUserCreation = getSamlSettings().getNoAutoUserCreation();
        // The service is looked up from the application context on each call.
        UserGroupService userGroupService =
                ContextHelper.get().beanForType(UserGroupService.class);
        // find exist user (or create it if auto creation is allowed)
        UserInfo userInfo = userGroupService.findOrCreateExternalAuthUser(username, noAutoUserCreation, true);
        // All changes go into this copy, and the copy is what gets returned, not the instance the
        // service gave back.
        MutableUserInfo mutableUserInfo = InfoFactoryHolder.get().copyUser(userInfo);
        boolean isMutated = false;
        // For example, realm "ldap" or a null realm is changed to "saml"; only an existing "saml"
        // realm is kept.
        if (shouldUpdateUserRealm(userInfo)) {
            mutableUserInfo.setRealm("saml");
            isMutated = true;
        }
        // The email is replaced only by a non-blank value that differs from the stored one.
        if (shouldUpdateUserMail(userInfo, email)) {
            mutableUserInfo.setEmail(email);
            isMutated = true;
        }

        // Transient users are never saved and get no last-login record. Persisted users are saved
        // only when realm or email changed, but their last login time and client address are
        // always recorded.
        if (!userInfo.isTransientUser()) {
            if (isMutated) {
                userGroupService.updateUser(mutableUserInfo, false);
            }
            //Update last login date and client IP
            userGroupService.updateUserLastLogin(username, System.currentTimeMillis(), clientAddress);
        }
        // Groups are added after the updateUser call, so that call does not see them. They end up
        // on the returned copy that becomes the session user.
        if (shouldUpdateUserGroups(groups)) {
            // Add the relevant user group
            updateUserGroups(groups, userGroupService, mutableUserInfo);
        }
        userInfo = mutableUserInfo;
        return userInfo;
    }

    /*package private*/ void updateUserGroups(Set<String> groups, UserGroupService userGroupService,
            MutableUserInfo mutableUserInfo) {
        //Add the relevant user group
        List<GroupInfo> artifactoryGroups = userGroupService.getAllGroups();
        // Keys are lower-cased group names; each value is a list because several local groups can
        // share a name across realms.
        Map<String, List<GroupInfo>> artifactoryGroupsMap = Maps.newHashMap();
        //Note that it's possible two groups with the same name, but different realm exists
        artifactoryGroups.forEach(group -> addGroupToMap(group, artifactoryGroupsMap));

        // Names match case-insensitively. For example, SAML group "Devs" matches a single local
        // "devs", but is skipped if "devs" exists in two realms. Names with no match are ignored.
        for (String groupName : groups) {
            // Make sure the group is not empty
            GroupInfo groupInfo = getGroupFromMap(groupName, artifactoryGroupsMap);
            //in case match not found, we don't add thr user to any Artifactory group
            if (groupInfo != null) {
                // Any one matched admin group makes the user a group admin; nothing here ever sets
                // it back to false.
                if (groupInfo.isAdminPrivileges()) {
                    mutableUserInfo.setGroupAdmin(true);
                }
                // The local group's own name is added, not the name as spelled in the SAML
                // response.
                mutableUserInfo.addGroup(groupInfo.getGroupName());
            }
        }
    }

    /*package private*/ void addGroupToMap(GroupInfo group, Map<String, List<GroupInfo>> artifactoryGroupsMap) {
        // Lower-casing uses the default locale, and the same conversion is applied to lookups in
        // getGroupFromMap.
        String key = group.getGroupName().toLowerCase();
        if (artifactoryGroupsMap.containsKey(key)) {
            // A name seen before is appended to the existing list instead of replacing it.
            artifactoryGroupsMap.get(key).add(group);
        } else {
            List<GroupInfo> sameNameGroups = Lists.newLinkedList();
            sameNameGroups.add(group);
            artifactoryGroupsMap.put(key, sameNameGroups);
        }
    }

    /*package private*/ GroupInfo getGroupFromMap(String groupName,
            Map<String, List<GroupInfo>> artifactoryGroupsMap) {
        // Blank SAML group names never match anything.
        if (StringUtils.isBlank(groupName)) {
            return null;
        }
        List<GroupInfo> groupInfos = artifactoryGroupsMap.get(groupName.toLowerCase());
        //Note if groupInfos is null, NULL is returned
        if (groupInfos == null || groupInfos.isEmpty()) {
            return null;
        } else {
            // Only a unique match is returned. Two or more candidates are logged and treated as no
            // match.
            if (groupInfos.size() == 1) {
                return groupInfos.get(0);
            } else {
                //more than one group -> skip
                logWarning(groupName, groupInfos);
                return null;
            }
        }
    }

    private void logWarning(String groupName, List<GroupInfo> groupInfos) {
        StringBuilder sb = new StringBuilder();
        sb.append("Unable to match between SAML group '").append(groupName)
                .append("' and Artifactory groups since more than one match was found:");
        // Each candidate goes on its own line with its name and realm, so duplicates can be told
        // apart.
        groupInfos.forEach(group -> sb.append("\n")
                .append("Group name: ").append(group.getGroupName())
                .append(", group realm: ").append(group.getRealm()));
        log.warn(sb.toString());
    }

    private boolean shouldUpdateUserGroups(Set<String> groups) {
        // Null or empty means no group update at all, which covers both sync turned off and a
        // response with no groups.
        return CollectionUtils.notNullOrEmpty(groups);
    }

    private boolean shouldUpdateUserMail(UserInfo userInfo, String email) {
        return StringUtils.isNotBlank(email) && !email.equals(userInfo.getEmail());
    }

    private boolean shouldUpdateUserRealm(UserInfo userInfo) {
        // This is true unless the realm is exactly "saml".
        return StringUtils.isBlank(userInfo.getRealm()) || !"saml".equals(userInfo.getRealm());
    }

    private void authenticateAdditives(HttpServletRequest request) {
        RealmAwareAuthenticationManager authenticationManager =
                ContextHelper.get().beanForType(RealmAwareAuthenticationManager.class);
        List<PluggableAuthenticationProviderIfc> providers = authenticationManager.getPluggableAuthenticationProviders();
        // Each provider gets its own wrapped request. Exceptions are caught per provider, so one
        // failure neither stops the others nor fails the login; the message is logged at error
        // level and the stack trace at debug.
        providers.forEach(provider -> {
            try {
                provider.authenticateAdditive(new HttpArtifactoryRequest(request));
            } catch (Exception e) {
                log.error("Can't resolve additive plugin in realm {} : {}", provider.getRealm(),
                        e.getMessage());
                log.debug("Can't resolve additive plugin :", e);
            }
        });
    }

    private SamlSettings getSamlSettings() {
        // Read on every call, so configuration changes take effect at once; the chain assumes the
        // descriptor and security section exist.
        return centralConfigService.getDescriptor().getSecurity().getSamlSettings();
    }

    /* package private*/ void verifyAudienceRestriction(SamlResolver samlResolver,
            String baseUrl) throws SamlException {
        // This is a thin delegate; a failed check surfaces as a SamlException from the resolver.
        samlResolver.verifyAudienceRestriction(baseUrl);
    }

    /* package private*/ void verifySignature(SamlResolver samlResolver) throws SamlException {
        // Despite the method name, the whole login response is verified by the resolver.
        samlResolver.verifySamlLoginResponse();
    }

    /*package private*/ String generateSamlLogoutRequestXml(String sessionIndex) throws SamlException {
        String providerName = getSamlSettings().getServiceProviderName();
        String logoutRequest = SamlUtils.generateLogoutRequest(sessionIndex, providerName);
        log.debug("XML logout request '{}'", logoutRequest);
        return logoutRequest;
    }

    /* package private*/ String generateSamlLoginRequestXml(HttpServletRequest request) throws SamlException {
        String providerName = getSamlSettings().getServiceProviderName();
        // The response URL sent in the request is derived from the incoming request by
        // samlUrlManager.
        String accessControlServiceURI = samlUrlManager.resolveRestResponseUrl(request);
        String authenticationRequest = SamlUtils.generateLoginRequest(accessControlServiceURI, providerName);
        log.debug("XML login request '{}'", authenticationRequest);
        return authenticationRequest;
    }

    /* package private*/ Response decodeAndBuildLoginResponseFromXML(String samlLoginResponseEncoded)
            throws SamlException {
        log.debug("Decoding login response: {}", samlLoginResponseEncoded);
        // The login response is base64-decoded only, while the logout response below is also
        // inflated after decoding.
        String responseXml = SamlUtils.byteToString(SamlUtils.decodeBase64(samlLoginResponseEncoded));
        log.debug("Decoded login response: {}", responseXml);
        return (Response) buildResponseFromXml(responseXml);
    }

    public void verifyLogoutResponse(LogoutResponse samlResponse) throws SamlException {
        SamlUtils.verifySamlLogoutResponse(samlResponse);
    }

    protected LogoutResponse decodeAndBuildLogoutResponseFromXML(String logoutResponseEncoded)
            throws SamlException {
        log.debug("Decoding logout response: {}", logoutResponseEncoded);
        byte[] decodedBytes = SamlUtils.decodeBase64(logoutResponseEncoded);
        // Logout responses are inflated after base64 decoding before they are parsed.
        String responseXml = SamlUtils.inflate(decodedBytes);
        log.debug("Decoded login response: {}", responseXml);
        return (LogoutResponse) buildResponseFromXml(responseXml);
    }

    /* package private*/ StatusResponseType buildResponseFromXml(String responseXml)  throws SamlException {
        // Every parse uses the shared pool, so initializeOpenSaml must have run.
        return SamlUtils.buildResponseFromXML(basicParserPool, responseXml);
    }

    private void appendParamKey(StringBuilder sb, String paramKeyPrefix) {
        // For example, "idp/sso" becomes "idp/sso?SAMLRequest=", and a later call on that builder
        // adds "&RelayState=".
        if (sb.indexOf("?") >= 0) {
            sb.append("&");
        } else {
            sb.append("?");
        }
        sb.append(paramKeyPrefix);
    }

    private void logoutFromArtifactory(HttpServletRequest request, HttpServletResponse response) {
        Authentication authentication = AuthenticationHelper.getAuthentication();
        // Every LogoutHandler bean in the context is called with the authentication from
        // AuthenticationHelper, in the order the map yields them.
        Map<String, LogoutHandler> logoutHandlers = ContextHelper.get().beansForType((LogoutHandler.class));
        for (LogoutHandler logoutHandler : logoutHandlers.values()) {
            logoutHandler.logout(request, response, authentication);
        }
    }

    /**
     * No version conversion is performed by this bean.
     */
    @Override
    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {

    }

    /**
     * No cleanup is done here; the OpenSAML state and the parser pool are left as they are.
     */
    @Override
    public void destroy() {

    }
}
