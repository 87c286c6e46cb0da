/*
 * Sends events from this cluster node to other nodes over HTTP, reports each target's outcome, and
 * checks the token that such calls carry. `propagate` first checks that this node may send.
 * `multiTryPropagation` then runs one task per target on an executor; each task builds the request
 * and its headers in `execute`, and the caller waits on the task's future with a timeout. Targets
 * that did not answer 2xx are retried with a cloned config until the retry limit. A communication
 * token is created lazily under the object lock, dropped when it stops verifying, and created
 * again on next use. `init` must run first, because it sets the context, token and HTTP client,
 * and it does so only when HA is configured; `destroy` stops propagation and closes the client.
 */
package org.talleto.addon.ha.propagate;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.security.UserGroupService;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.TokenSpec;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.ReplicationThreadPoolTaskExecutor;
import org.talleto.security.SystemAuthenticationToken;
import org.talleto.security.access.AccessService;
import org.talleto.spring.Reloadable;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.storage.spring.ArtifactoryStorageContext;
import org.talleto.util.HttpClientConfigurator;
import org.talleto.util.HttpUtils;
import org.talleto.version.CompoundVersionDetails;
import org.jalrenor.access.client.token.TokenVerifyResult;
import org.jalrenor.access.common.Issuer;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.config.diff.DataDiff;
import org.jalrenor.config.wrappers.FileEventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = HaPropagationService.class, initAfter = AccessService.class)
public class HaPropagationServiceImpl implements HaPropagationService {
    private static final Logger log = LoggerFactory.getLogger(HaPropagationServiceImpl.class);

        /**
         * Scope written into every node token; `initCommunicationToken` registers it as an
         * accepted scope, quoted so it matches only this literal text.
         */
        private static final String HA_PROPAGATE_SCOPE = "ha-propagate";
        /**
         * 30 days in seconds, 30 × 86,400 = 2,592,000, passed to `expiresIn` when a node token is
         * created.
         */
        private static final long COMMUNICATION_TOKEN_EXPIRY =
                TimeUnit.SECONDS.convert(30, TimeUnit.DAYS);
    private final ArtifactoryServersCommonService artifactoryServers;
    private final UserGroupService userGroupService;
    private final AccessService accessService;
    private final CachedThreadPoolTaskExecutor executor;
    private final ReplicationThreadPoolTaskExecutor replicationExecutor;
    /**
     * Cleared by `destroy`; once false, `canPropagateTo` refuses every call and
     * `multiTryPropagation` logs exceptions instead of rethrowing them.
     */
    private boolean running = true;
    /**
     * Set by `init`; `multiTryPropagation` reads it to decide whether to rethrow, and
     * `notifyConfigChanged` binds it to the calling thread.
     */
    private ArtifactoryStorageContext context;
    private CloseableHttpClient httpClient;
    /**
     * Taken from the built client so that `execute` can copy it and change only the socket timeout
     * for a single request.
     */
    private RequestConfig defaultRequestConfig;

    // Communication token used for inter-node communication
    private volatile String communicationToken;

    @Autowired
    public HaPropagationServiceImpl(AccessService accessService, UserGroupService userGroupService,
            ArtifactoryServersCommonService artifactoryServers,
            CachedThreadPoolTaskExecutor executor,
            ReplicationThreadPoolTaskExecutor replicationThreadPoolTaskExecutor) {
        this.artifactoryServers = artifactoryServers;
        this.userGroupService = userGroupService;
        this.accessService = accessService;
        this.executor = executor;
        this.replicationExecutor = replicationThreadPoolTaskExecutor;
    }

    /**
     * When HA is not configured, nothing here is set up: the client stays null and no token is
     * created or cached.
     */
    public void init() {
        context = (ArtifactoryStorageContext) ContextHelper.get();
        HaCommonAddon haCommonAddon =
                context.beanForType(AddonsManager.class).addonByType(HaCommonAddon.class);
        // only when we're in HA configuration
        if (haCommonAddon.isHaConfigured()) {
            // `initCommunicationToken` registers the accepted scope and then fills the token
            // cache; `initHttpClient` replaces any existing client.
            initCommunicationToken();
            initHttpClient();
        }
    }

    /**
     * The config diff is ignored; `init` rebuilds the HTTP client, while a cached token is kept
     * because `getCommunicationToken` returns it unchanged.
     */
    public void reload(CentralConfigDescriptor oldDescriptor, List<DataDiff<?>> configDiff) {
        init();
    }

    /**
     * Synchronized together with `destroyHttpClient`, so closing the old client and building the
     * new one cannot interleave with a concurrent close.
     */
    private synchronized void initHttpClient() {
        destroyHttpClient();
        // This node's own context URL is handed to `hostFromUrl` on the client configurator.
        String fromUrl = ArtifactoryHome.get().getHaNodeProperties().getContextUrl();
        httpClient = new HttpClientConfigurator()
                        .registerMBean(HaPropagationServiceImpl.class.getSimpleName())
                        .hostFromUrl(fromUrl)
                        .socketTimeout(ConstantValues.haPropagationHttpSocketTimeout.getInt())
                        .connectionTimeout(ConstantValues.haPropagationHttpMaxConnectionsPerRoute.getInt())
                        .maxConnectionsPerRoute(ConstantValues.haPropagationHttpMaxConnectionsPerRoute.getInt())
                        .maxTotalConnections(ConstantValues.haPropagationHttpMaxTotalConnections.getInt())
                        .disableGzipResponse()
                        .retry(1, false)
                        .build();
        // The cast goes through `Object` because the field's declared type is
        // `CloseableHttpClient`; if the configurator returns another type, a `ClassCastException`
        // is raised here.
        defaultRequestConfig = ((CloseableHttpClientDecorator) (Object) httpClient).getDefaultRequestConfig();
    }

    protected String getServerId() {
        return ContextHelper.get().getServerId();
    }

    /**
     * Checks a token received from another node. Null fails at once. Otherwise the token must pass
     * access verification and carry this service's id as issuer. On failure, verification is tried
     * again for the case of a changed service id, and the cached outgoing token is dropped
     * whatever that second check returns.
     */
    @Override
    public boolean verifyHaPropagationToken(@Nullable String tokenValue) {
        if (tokenValue == null) {
            return false;
        }
        JwtAccessToken jwtAccessToken = accessService.parseToken(tokenValue);
        TokenVerifyResult result = accessService.verifyAndGetResult(jwtAccessToken);
        boolean validToken = result.isSuccessful() && checkIssuerServiceId(jwtAccessToken);
        if (!validToken) {
            log.debug("Revoke invalid communicationToken");
            log.debug("Token with id '{}' failed verification, reason: {}", jwtAccessToken.getTokenId(),
                    result.getReason());
            // Retry the verification in case the service id has changed
            validToken = accessService.verifyTokenIfServiceIdChanged(jwtAccessToken) && checkIssuerServiceId(jwtAccessToken);
            // The next `getCommunicationToken` call will create a new outgoing token.
            communicationToken = null;
        }
        return validToken;
    }

    @Override
    public void destroy() {
        // The flag is cleared before the client is closed, so calls that check `canPropagateTo`
        // after this point stop before reaching the closing client.
        running = false;
        destroyHttpClient();
    }

    /**
     * If `close` throws, the field keeps the old client, because the null assignment is skipped.
     */
    private synchronized void destroyHttpClient() {
        if (httpClient != null) {
            try {
                httpClient.close();
                httpClient = null;
            } catch (IOException e) {
                log.error("Error closing Http Client inter node communication: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * Returns successes first, then failures from the final attempt. An empty list means there
     * were no targets or this node may not send. Targets rejected by `canPropagateTo` get no entry
     * at all.
     */
    @Override
    @Nonnull
    public List<PropagateResponse> propagate(PropagationConfig config) {
        ArrayList<PropagateResponse> result = Lists.newArrayList();
        // shortcut - we have no one to propagate to
        if (config.getServers().isEmpty()) {
            return result; // empty list
        }
        if (!validateCurrentMember()) {
            // current member is not active (maybe shutdown)
            return result;
        }
        // successes collects all successful propagates
        ArrayList<PropagateResponse> successes = Lists.newArrayList();
        // failures collects failed propagation responses
        ArrayList<PropagateResponse> failures = Lists.newArrayList();
        // Attempt numbering starts at 0; `successes` and `failures` are shared by every retry
        // level.
        multiTryPropagation(config, successes, failures, 0);
        result.addAll(successes);
        result.addAll(failures);
        return result;
    }

    /**
     * Each recursion level retries only the targets that failed at the level before. Successes
     * from any attempt are collected. For a target that never succeeds, only the response from the
     * last attempt is kept in `failures`.
     */
    private void multiTryPropagation(PropagationConfig config,
            List<PropagateResponse> successes, List<PropagateResponse> failures, int currentTries) {
        // Checked again on every attempt because the node may have started stopping during the
        // sleep between tries.
        if (!validateCurrentMember()) {
            // current member is not active (maybe shutdown)
            return;
        }
        try {
            List<PropagateResponse> responses = propagateInternal(config, currentTries);
            List<PropagateResponse> temporaryFailures = Lists.newArrayList();
            for (PropagateResponse response : responses) {
                // Only status 200–299 counts as success; any other response becomes a retry
                // candidate.
                if (response.getStatus() >= 200 && response.getStatus() < 300) {
                    successes.add(response);
                } else {
                    log.debug("Failed propagate {}", response.getErrorMessage());
                    temporaryFailures.add(response);
                }
            }

            // With `maxReTries` 5, attempts 0 to 4 run: at attempt 4 the test 4 >= 4 holds and the
            // remaining failures are final. A limit of 1 or less allows a single attempt.
            if (currentTries >= config.getMaxReTries() - 1) {
                failures.addAll(temporaryFailures);
                return;
            }

            if (!temporaryFailures.isEmpty()) {
                // got failures to retry
                PropagationConfig clonedConfig = config.clone();
                clonedConfig.getServers().clear();
                temporaryFailures.forEach(a -> clonedConfig.getServers().add(a.getArtifactoryServer()));
                log.error("Failed to propogate - sleeping...");
                // Pause in milliseconds; for example `notifyConfigChanged` waits 400 ms between
                // attempts.
                Thread.sleep(config.getSleepBetweenTry());
                multiTryPropagation(clonedConfig, successes, failures, currentTries + 1);
            }

        } catch (Exception e) {
            // Covers `InterruptedException` from the sleep and runtime errors from the request
            // stage. These are rethrown wrapped while the service runs and the context is ready;
            // during shutdown they are only logged and the partial results stand.
            if (running && context.isReady()) {
                throw new RuntimeException(e);
            } else {
                log.info("Got exception '{}' while stopping", e.getMessage());
            }
        }
    }

    /**
     * A null target limits the check to this node's own state.
     */
    @Override
    public boolean validateCurrentMember() {
        return canPropagateTo(null);
    }

    @Override
    public boolean validateCanPropagateTo(ArtifactoryServer target) {
        return canPropagateTo(target);
    }

    /**
     * Allowed only while running, with this node bound as a member, in state `RUNNING` or
     * `STARTING`, and, for a given target, running the same version as this node. `Objects.equals`
     * treats two null versions as equal.
     */
    boolean canPropagateTo(@Nullable ArtifactoryServer target) {
        if (!running) {
            log.info("Call to propagation service while stopping");
            return false;
        }
        ArtifactoryServer currentMember = artifactoryServers.getCurrentMember();
        if (currentMember == null) {
            log.error("Propagation is not allowed while current member is not bound");
            return false;
        }
        if (target != null && !Objects.equals(target.getArtifactoryVersion(), currentMember.getArtifactoryVersion())) {
            log.warn("Skipping event propagation to node {}, propagation to instances running a different version is restricted. This instance's version is {}, other node's version is {}",
                    target.getServerId(), currentMember.getArtifactoryVersion(), target.getArtifactoryVersion());
            return false;
        }
        // A `STARTING` node may send, but `propagateResponse` sends only to targets that are
        // `RUNNING`.
        if (!isMemberActive(currentMember) && !isMemberStarting(currentMember)) {
            log.error("Propagation from member '{}' is not allowed, current state is {} ", getServerName(currentMember),
                    currentMember.getServerState().getPrettyName());
            return false;
        }
        return true;
    }

    /**
     * A sequential stream carries each server through all stages before taking the next. Each task
     * is therefore submitted and then awaited in `getResponse` before the next server's task is
     * submitted, so targets are contacted one after another.
     */
    private List<PropagateResponse> propagateInternal(PropagationConfig config, int currentTries) {
        List<ArtifactoryServer> servers = config.getServers();

        log.debug("Propagation started for {}", servers);

        // call http service which return a Future and collect to a list
        return servers.stream()
                .map(server -> getServerResponse(server, config, currentTries))
                .filter(Objects::nonNull)
                .map(r -> getResponse(r, config))
                .collect(Collectors.toList());
    }

    /**
     * Synchronized so that concurrent callers with an empty cache create one token, not several.
     */
    private synchronized String getCommunicationToken() {
        String token = communicationToken;
        if (token != null) {
            return token;
        }

        token = createCommunicationToken();
        communicationToken = token;
        log.debug("Creating cached token");
        return token;
    }

    /**
     * Called after a non-2xx reply: the cached token is dropped only if it no longer verifies. A
     * valid token is kept, since the failure had another cause.
     */
    private synchronized void verifyOrInvalidateCommunicationTokenAfterError() {
        String token = communicationToken;
        if (token != null && !isValidToken(token)) {
            log.debug("Invalid cached token - removed from cache");
            communicationToken = null;
        }
    }

    /**
     * Waits up to `callTimeout` seconds. On timeout, task failure or interruption, the task is
     * cancelled with interruption and a response holding only the server and the error message is
     * returned.
     */
    private PropagateResponse getResponse(PropagateResponseResult result, PropagationConfig config) {
        // extract the response. if fail will create a dummy response and set the error there.
        try {
            return result.future.get(config.getCallTimeout(), TimeUnit.SECONDS);
        } catch (Exception e) {
            // parsing or error in the call - creating error response
            result.future.cancel(true);
            PropagateResponse propagateResponse = new PropagateResponse(result.server);
            log.error("Error waiting for propagation event: {}", e.getMessage(), e);
            propagateResponse.setErrorMessage(e.getMessage());
            return propagateResponse;
        }
    }

    /**
     * Returns null when `canPropagateTo` rejects the target; `propagateInternal` filters that null
     * out.
     */
    @Nullable
    private PropagateResponseResult getServerResponse(ArtifactoryServer server, PropagationConfig config,
            int currentTries) {
        if (!canPropagateTo(server)) {
            return null;
        }
        // got the http servers and we have a service which call them. service returns a Future
        Future<PropagateResponse> future;
        // Replication events are submitted to the dedicated replication executor
        if (config.isReplicationEvent()) {
            // Replication events use their own pool; every other event uses the shared cached
            // pool.
            future = replicationExecutor.submit(() -> propagateResponse(server, config, currentTries));
        } else {
            future = executor.submit(() -> propagateResponse(server, config, currentTries));
        }
        return new PropagateResponseResult(future, server);
    }

    /**
     * Runs on an executor thread and catches every `Exception`, so request and body errors end up
     * as an error message in the response. The status is set only after the body has been read, so
     * a body that fails to parse leaves the status unset.
     */
    private PropagateResponse propagateResponse(ArtifactoryServer server, PropagationConfig config, int currentTries) {
        PropagateResponse propagateResponse = new PropagateResponse(server);
        String serverName = getServerName(server);
        // Targets that are not `RUNNING` are flagged inactive and receive no HTTP call.
        if (!isMemberActive(server)) {
            log.warn("Propagation to the inactive member '{}' is not allowed", serverName);
            propagateResponse.setIsServerInactive(true);
            return propagateResponse;
        }

        log.debug("Propagating '{}' to '{}'", config.getEvent(), serverName);
        String requestUrl = getServerPropagateUrl(server, config);
        // Try-with-resources closes the response after the body is read; reading must finish
        // inside this block.
        try (CloseableHttpResponse response = execute(requestUrl, config)) {
            propagateResponse.setHeaders(response.getAllHeaders());
            int status = response.getStatusLine().getStatusCode();
            if (status >= 200 && status < 300) {
                log.debug("Successfully propagate event '{}' to '{}'", config.getEvent(), serverName);
            } else {
                String reasonPhrase = response.getStatusLine().getReasonPhrase();
                // Only the final attempt logs at warn level; earlier failures are expected to be
                // retried and log at debug.
                if (currentTries >= config.getMaxReTries() - 1) {
                    // this was the last try - report warning
                    log.warn("Failed to propagate event '{}' to '{}': {}:{}",
                            config.getEvent(), serverName, status, reasonPhrase);
                } else {
                    // report just debug info
                    log.debug("Failed to propagate event '{}' to '{}': {}:{}",
                            config.getEvent(), serverName, status, reasonPhrase);
                }
                propagateResponse.setErrorMessage(reasonPhrase);
                // A non-2xx reply may come from a stale token, so the cache is checked and cleared
                // if needed, letting the next attempt create a fresh token.
                verifyOrInvalidateCommunicationTokenAfterError();
            }
            HttpEntity entity = response.getEntity();
            Class<?> returnedClass = config.getReturnedClass();
            if (entity != null && returnedClass != null) {
                if (returnedClass.equals(InputStream.class)) {
                    // `toBufferedInputStream` reads the whole body into memory, so the stream
                    // stays usable after the response is closed.
                    propagateResponse.setContent(IOUtils.toBufferedInputStream(entity.getContent()));
                } else {
                    // Any other requested type is parsed from the body as JSON.
                    propagateResponse.setContent(JacksonReader.streamAsClass(entity.getContent(), returnedClass));
                }
            }
            propagateResponse.setStatus(status);
        } catch (Exception e) {
            log.error("Error propagating event: {}: {}", config.getEvent(), e.getMessage(), e);
            propagateResponse.setErrorMessage(e.getMessage());
        }

        return propagateResponse;
    }

    /**
     * Plain concatenation, so the URI must carry its own leading slash, as
     * `/api/ha/config/change/...` does in `notifyConfigChanged`.
     */
    private String getServerPropagateUrl(ArtifactoryServer server, PropagationConfig config) {
        return server.getContextUrl() + config.getUri();
    }

    /**
     * Pairs a task's future with its target so that `getResponse` can build an error response
     * naming the server when waiting fails.
     */
    private static final class PropagateResponseResult {
        private final Future<PropagateResponse> future;
        private final ArtifactoryServer server;

        PropagateResponseResult(Future<PropagateResponse> future, ArtifactoryServer server) {
            this.future = future;
            this.server = server;
        }
    }

    private boolean isMemberActive(ArtifactoryServer currentHaMember) {
        return currentHaMember.getServerState() == ArtifactoryServerState.RUNNING;
    }

    private boolean isMemberStarting(ArtifactoryServer currentHaMember) {
        return currentHaMember.getServerState() == ArtifactoryServerState.STARTING;
    }

    /**
     * Encodes the URL, maps the config's HTTP method to a request object, adds the auth and origin
     * headers, and attaches the body. A method outside these five throws `IOException` with no
     * message, which `propagateResponse` records as the error.
     */
    private CloseableHttpResponse execute(String url, PropagationConfig config) throws IOException {
        String encodedUrl = HttpUtils.encodeUrl(url);
        HttpRequestBase method;
        switch (config.getHttpMethod()) {
            case POST:
                method = new HttpPost(encodedUrl);
                break;
            case GET:
                method = new HttpGet(encodedUrl);
                break;
            case HEAD:
                method = new HttpHead(encodedUrl);
                break;
            case PUT:
                method = new HttpPut(encodedUrl);
                break;
            case DELETE:
                method = new HttpDelete(encodedUrl);
                break;
            default:
                log.warn("Unsupported HTTP method '{}' ", config.getHttpMethod());
                throw new IOException();
        }

        addHaAuthHeader(config, method);
        addMandatoryHeadersForHa(method, config.getEvent());

        // Of the five methods, only POST and PUT carry an entity; the other requests are sent
        // without one.
        if (method instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) method).setEntity(config.getEntity());
        }
        return execute(config, method);
    }

    private CloseableHttpResponse execute(PropagationConfig config, HttpRequestBase method) throws IOException {
        // Copies the client's default request config, changes only the socket timeout, and passes
        // it through the context attribute `http.request-config`, which the HTTP client reads for
        // this request alone.
        if (config.isOverrideRequestContext()) {
            RequestConfig.Builder copy = RequestConfig.copy(defaultRequestConfig);
            copy.setSocketTimeout(config.getRequestTimeout());
            HttpClientContext httpClientContext = new HttpClientContext();
            httpClientContext.setAttribute("http.request-config", copy.build());
            return httpClient.execute(method, httpClientContext);
        } else {
            return httpClient.execute(method);
        }
    }

    /**
     * An explicit auth value from the config takes precedence. Otherwise the cached node token is
     * sent; a blank token throws inside the task, and `propagateResponse` records it as an error.
     */
    private void addHaAuthHeader(PropagationConfig config, HttpRequestBase method) {
        if (StringUtils.isNotBlank(config.getAuth())) {
            // Add authorization header if exists
            method.addHeader("Authorization", config.getAuth());
            log.debug("Added authorization header");
        } else {
            // Get cached/new token and add the token to header
            String token = getCommunicationToken();
            if (StringUtils.isBlank(token)) {
                throw new RuntimeException("Ha propagation service can't propagate events without communication token");
            }
            method.addHeader("X-Artifactory-HA-Security-Token", token);
            log.debug("Added token to header: {}", "X-Artifactory-HA-Security-Token");
        }
    }

    /**
     * The receiving node gets this node's server id, the current user's name and the event name.
     * In `notifyConfigChanged` the current user comes from the system token set there.
     */
    private void addMandatoryHeadersForHa(HttpRequestBase method, String event) {
        String serverId = getServerId();
        String currentUsername = userGroupService.currentUser().getUsername();
        method.addHeader("X-Artifactory-HA-Originated-ServerId", serverId);
        method.addHeader("X-Artifactory-HA-Originated-Username", currentUsername);
        method.addHeader("X-Artifactory-HA-Event", event);
    }

    /**
     * Trimmed id, used in log messages and warnings.
     */
    private String getServerName(ArtifactoryServer server) {
        return server.getServerId().trim();
    }

    /**
     * Returns true when this node may not send, when there are no targets, or when every response
     * has status exactly 200. It returns false at the first response with any other status,
     * including other 2xx codes. The thread's home, context and security context are swapped for
     * the call and restored in `finally`.
     */
    public boolean notifyConfigChanged(String configName, FileEventType eventType) {
        // save context
        ArtifactoryHome oldArtifactoryHome = null;
        if (ArtifactoryHome.isBound()) {
            oldArtifactoryHome = ArtifactoryHome.get();
        }

        ArtifactoryContext oldArtifactoryContext = ContextHelper.get();
        SecurityContext oldContext = SecurityContextHolder.getContext();
        Authentication oldAuthentication = oldContext.getAuthentication();

        // trim the path
        configName = PathUtils.trimSlashes(configName);

        try {
            // The caller's security context is cleared so that the request headers carry the
            // system identity rather than the caller's user.
            SecurityContextHolder.clearContext();
            ArtifactoryHome.bind(context.getArtifactoryHome());
            // bind to artifactory context *not only* spring context
            ArtifactoryContextThreadBinder.bind(context);

            SecurityContextHolder.getContext().setAuthentication(new SystemAuthenticationToken());
            if (!validateCurrentMember()) {
                // just ignore and return
                return true;
            }
            String uri = "/api/ha/config/change/" + eventType.getName() + "/" + configName;

            // Copied into a new list because the config's server list is handed on to `propagate`.
            List<ArtifactoryServer> otherRunningHaMembers = artifactoryServers.getOtherRunningHaMembers();
            // Up to 5 attempts with 400 ms between them, each a POST to every other running node.
            PropagationConfig config = new PropagationConfig.Builder<>()
                    .uri(uri)
                    .servers(Lists.newArrayList(otherRunningHaMembers))
                    .event("fileChanged")
                    .httpMethod(HttpMethod.POST)
                    .maxReTries(5)
                    .sleepBetweenTry(400)
                    .build();
            List<PropagateResponse> responses = propagate(config);
            for (PropagateResponse propagationResponse : responses) {
                if (propagationResponse.getStatus() != 200) {
                    log.info("Failed to propagate config change to node '{}': {}",
                            propagationResponse.getArtifactoryServer().getServerId(),
                            propagationResponse.getErrorMessage()
                    );
                    return false;
                }
                log.info("Propagation of {} was successful", configName);
            }
        } finally {
            // bring back the old contexts
            SecurityContextHolder.setContext(oldContext);
            oldContext.setAuthentication(oldAuthentication);
            // When nothing was bound before the call, the binding is removed instead of left in
            // place.
            if (oldArtifactoryHome == null) {
                ArtifactoryHome.unbind();
            } else {
                ArtifactoryHome.bind(oldArtifactoryHome);
            }

            if (oldArtifactoryContext == null) {
                ArtifactoryContextThreadBinder.unbind();
            } else {
                ArtifactoryContextThreadBinder.bind(oldArtifactoryContext);
            }
        }
        return true;
    }

    public void convert(CompoundVersionDetails source, CompoundVersionDetails target) {

    }

    /**
     * The scope pattern is registered before the token is created, so tokens carrying this scope
     * are accepted for incoming calls.
     */
    private void initCommunicationToken() {
        accessService.registerAcceptedScopePattern(Pattern.compile(Pattern.quote(HA_PROPAGATE_SCOPE)));
        communicationToken = getCommunicationToken();
    }

    /**
     * Valid only if access verification passes and the issuer's service id matches this service.
     */
    private boolean isValidToken(@Nonnull String communicationToken) {
        JwtAccessToken accessToken = accessService.parseToken(communicationToken);
        boolean validToken = accessService.verifyToken(accessToken);
        return validToken && checkIssuerServiceId(accessToken);
    }

    /**
     * Compares the formatted service id of this service with the one parsed from the token's
     * issuer; a mismatch is logged at warn.
     */
    boolean checkIssuerServiceId(JwtAccessToken accessToken) {
        String serviceId = accessService.getArtifactoryServiceId().getFormattedName();
        String issuerServiceId = new Issuer(accessToken.getIssuer()).getServiceId().getFormattedName();
        boolean validServiceId = serviceId.equals(issuerServiceId);
        if (!validServiceId) {
            log.warn("Invalid serviceId {} ", accessToken.getIssuer());
        }
        return validServiceId;
    }

    /**
     * Issues a token for this node's server id that expires after 30 days, cannot be refreshed and
     * carries only the HA propagate scope.
     */
    @Nonnull
    private String createCommunicationToken() {
        String nodeId = ContextHelper.get().getServerId();
        List<String> scope = Collections.singletonList(HA_PROPAGATE_SCOPE);
        TokenSpec<NodeTokenSpec> tokenSpec = NodeTokenSpec.create(nodeId)
                .expiresIn(COMMUNICATION_TOKEN_EXPIRY)
                .refreshable(false)
                .scope(scope);
        CreatedTokenInfo createdTokenInfo = accessService.createToken(tokenSpec);
        log.debug("Created new token: {}", createdTokenInfo.getTokenType());

        return createdTokenInfo.getTokenValue();
    }
}
