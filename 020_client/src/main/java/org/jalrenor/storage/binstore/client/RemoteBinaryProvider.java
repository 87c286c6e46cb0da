/*
 * Forwards binary-store operations over HTTP to a remote binary store: existence checks,
 * downloads, uploads, deletes and file listings. initialize() must run first, because it builds
 * the base URL, the check period and the pooled HTTP client that every other method uses. Requests
 * that carry the local-only header are not forwarded. Every outgoing call carries that header
 * itself, plus a bearer token from the permission provider built from challenge parameters parsed
 * out of the remote's WWW-Authenticate header. Failed calls go through markInactive. markInactive
 * and tryToActivate share the lastStateCheck timestamp, so at most one /ping per checkPeriod
 * decides the shared active flag.
 */
package org.jalrenor.storage.binstore.client;

import com.google.common.collect.Maps;
import com.google.common.net.UrlEscapers;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jalrenor.access.client.http.auth.AccessHttpClientPermissionProvider;
import org.jalrenor.access.client.http.config.AccessHttpClientConfigurator;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.concurrent.ConcurrentBufferInputStreamException;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.ClientInputStreamException;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementHeaders;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.StateAwareBinaryProvider;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderFileCollectionSupport;
import org.jalrenor.storage.binstore.providers.tools.StreamLengthMissMatchException;
import org.jalrenor.storage.binstore.utils.BinStoreJacksonUtil;
import org.jalrenor.storage.common.auth.BinaryStorePermissionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Remote Binary Provider - acts as a gateway (spoof) to a RemoteBinary store
 */
@BinaryProviderClassInfo (nativeName = "remote")
public class RemoteBinaryProvider extends BinaryProviderBase implements StateAwareBinaryProvider, BinaryProviderFileCollectionSupport {

    private static final Logger log = LoggerFactory.getLogger(RemoteBinaryProvider.class);

    // HTTP Auth challenge headers parsers
    public static final Pattern AUTH_CHALLENGE_SERVICE_ID = Pattern.compile("service=\"([\\w\\d\\-@]*)\"");
    // Requires a comma right after the closing quote, so realm must be followed by another
    // parameter. For example, realm="x-1",service=... captures x-1.
    public static final Pattern AUTH_CHALLENGE_SERVICE_TYPE = Pattern.compile("realm=\"([\\w\\d\\-@]*)\",");
    // Captures word characters and commas, so scope="a,b" yields "a,b". Empty quotes yield an
    // empty string.
    public static final Pattern AUTH_CHALLENGE_SCOPE = Pattern.compile("scope=\"([\\w\\d\\,]*)\"");

    private static final String PROVIDER_ENDPOINT = "provider";
    private static final String MANAGER_ENDPOINT = "manager";

    private static final String USER_AGENT = "RemoteBinaryProvider/1.0";
    // The file listing carries binary elements (with their headers map) and no other class.
    private static final ObjectInputFilter FILE_LIST_FILTER = ObjectInputFilter.Config.createFilter(
            "org.jalrenor.storage.binstore.common.BinaryElementImpl;java.util.HashMap;java.util.Map$Entry;!*");

    // Action names appear only in the debug message logged when a local-only request is skipped.
    private static final String ACTION_EXISTS = "exists";
    private static final String ACTION_GET = "get";
    private static final String ACTION_ADD = "add";
    private static final String ACTION_DELETE = "delete";

    // The loop runs while tries <= 5, so startup makes up to six pings. Each ping is followed by a
    // 2 s sleep, roughly 12 s plus ping time at most.
    private static final int INIT_STATE_CHECKS = 5;

    // Null until initialize() runs initClient(). It is closed in destroy().
    private CloseableHttpClient client;
    private String remoteUrl;
    // Blank means not fetched yet. It is filled at most once, by the double-checked lock in
    // lazyInitRemoteServiceId.
    private volatile String remoteServiceId;
    private final Object remoteServiceIdLock = new Object();
    // Null until getRemoteServiceId succeeds. It is then handed to the token provider on every
    // request.
    private volatile Map<String, String> challengeParams;
    private AccessHttpClientPermissionProvider permissionProvider;

    // Epoch millis of the last state check. Starting at 0 makes the first check due at once.
    private AtomicLong lastStateCheck = new AtomicLong(0L);
    private long checkPeriod;
    // Starts true. It is only changed by a ping in verifyState or by a failed service id lookup.
    private volatile boolean active = true;

    @Override
    public void initialize() {
        // A remoteUrl parameter of X gives X/binarystore. The provider, manager and ping paths are
        // appended to that.
        this.remoteUrl = getParam("remoteUrl") + '/' + "binarystore";
        // Compared against differences of System.currentTimeMillis(), so it is in milliseconds.
        this.checkPeriod = getLongParam("checkPeriod");
        // Must follow the two assignments above, since initClient reads remoteUrl and starts a
        // thread that pings it.
        initClient();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Nonnull
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {

        // A local-only request skips the remote and is answered NOT_PRESENT.
        if (shouldExecute(request, ACTION_EXISTS)) {
            HttpHead exists = new HttpHead(providerEndpoint());
            CloseableHttpResponse response = null;
            try {
                // Adds the checksum and length headers taken from the request, then the token and
                // local-only headers.
                response = execute(exists, request);
                // Only 200 means present. Any other status, such as 404, falls through to
                // NOT_PRESENT after finally has closed the response.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    return addResponse(BinaryElementState.PRESENT, request);
                }
            } catch (Exception e) {
                // Any failure, including token errors, may deactivate the provider and is rethrown
                // unchecked.
                logException(e);
                markInactive(e);
                throw new RuntimeException(e);
            } finally {
                close(response);
            }
        }
        return addResponse(BinaryElementState.NOT_PRESENT, request);
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        // The message used when the request is skipped as local-only.
        String msg = "Binary not found, the request is restricted to local providers only.";

        if (shouldExecute(request, ACTION_GET)) {
            String sha1 = request.getSha1();
            HttpGet getStream = new HttpGet(providerEndpoint());
            CloseableHttpResponse response = null;
            try {
                response = execute(getStream, request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // On this path the response is not closed, so the returned content stream
                    // stays the caller's only handle to it.
                    return response.getEntity().getContent();
                }
                // A non-200 status closes the response and ends in BinaryNotFoundException
                // carrying the remote reason phrase.
                msg = "Binary with checksum " + sha1 + " not found: " + response.getStatusLine().getReasonPhrase();
                close(response);
                log.debug(msg);
            } catch (Exception e) {
                close(response);
                logException(e);
                markInactive(e);
                throw new RuntimeException(e);
            }
        }
        throw new BinaryNotFoundException(msg);
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {

        try {
            if (shouldExecute(binaryStream, ACTION_ADD)) {
                return addStreamInternal(binaryStream);
            } else {
                // A skipped upload still reads the incoming stream to its end and discards it. The
                // element held by the stream is then returned.
                consumeStream(binaryStream);
            }
        } catch (SocketTimeoutException | EOFException | StreamLengthMissMatchException | ClientInputStreamException e) {
            throw e;
        } catch (Exception e) {
            // Every other failure may deactivate the provider before being rethrown.
            markInactive(e);
            throw e;
        }
        // Reached only when the upload was skipped.
        return binaryStream.getBinaryElement();
    }

    private BinaryElement addStreamInternal(BinaryStream binaryStream) throws IOException {
        HttpPut addStream = new HttpPut(providerEndpoint());
        // The entity is built without a length, so the client treats the body length as unknown.
        addStream.setEntity(new InputStreamEntity(binaryStream.getStream()));
        CloseableHttpResponse response = null;

        try {
            // Unlike the other operations, no checksum or length headers are added here; only the
            // token and local-only headers.
            response = execute(addStream);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only 201 counts as success; even a 200 becomes an IOException.
            if (statusCode != HttpStatus.SC_CREATED) {
                String err = statusCode + " : " + statusLine.getReasonPhrase();
                throw new IOException("Failed to send stream to remote endpoint at " + remoteUrl + ", got response: " + err);
            }

            // The created element is read as JSON from the response body.
            return BinStoreJacksonUtil.getObjectMapper().readValue(response.getEntity().getContent(), BinaryElement.class);
        } catch (IOException ioe) {
            // Only IOExceptions are logged here. Deactivation is left to addStream's catch blocks.
            logException(ioe);
            throw ioe;
        } finally {
            close(response);
        }
    }

    private void consumeStream(BinaryStream binaryStream) {
        try (InputStream in = binaryStream.getStream()) {
            // Errors while draining are logged and swallowed, so a skipped upload never fails
            // here.
            IOUtils.copy(in, new NullOutputStream());
        } catch (Exception e) {
            log.error("Failed to consume incoming stream, provider id {} : {}", getId(), e.getMessage());
            log.debug("", e);
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {

        CloseableHttpResponse response = null;
        if (shouldExecute(request, ACTION_DELETE)) {
            try {
                HttpDelete delete = new HttpDelete(providerEndpoint());
                response = execute(delete, request);
                // True only for status 200. Any other status returns false without deactivating.
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;
            } catch (Exception e) {
                logException(e);
                markInactive(e);
                throw new RuntimeException(e);
            } finally {
                close(response);
            }
        }
        // A skipped local-only delete still reports success.
        return true;
    }

    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders, ObjectOutputStream out) {

        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            log.debug("Received file path collection request with {} header, aborting.", BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
            return;
        }

        // The listing gets its own socket timeout parameter. It also follows up to 20 redirects,
        // circular ones included.
        RequestConfig fileListConfig = RequestConfig.custom()
                .setConnectTimeout(getIntParam("connectionTimeout"))
                .setSocketTimeout(getIntParam("fileListSocketTimeout"))
                .setCircularRedirectsAllowed(true)
                .setMaxRedirects(20)
                .build();

        // A null, empty or whitespace subDir sends no query. Otherwise the value is form-escaped,
        // so "a b" becomes "?dir=a+b".
        String queryParam = StringUtils.isBlank(subDir) ? "" : "?dir=" + UrlEscapers.urlFormParameterEscaper().escape(subDir);
        HttpGet listFiles = new HttpGet(managerEndpoint() + "/listFiles" + queryParam);
        listFiles.setConfig(fileListConfig);
        CloseableHttpResponse response = null;
        try {
            response = execute(listFiles);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                // The listing is read object by object until the stream ends, and each object written on.
                ObjectInputStream input = new ObjectInputStream(response.getEntity().getContent());
                // Only the classes named in FILE_LIST_FILTER may be deserialized. Any other class
                // makes readObject throw, which reaches the generic catch and may deactivate.
                input.setObjectInputFilter(FILE_LIST_FILTER);
                try {
                    // The loop ends only through the EOFException caught just below. That catch
                    // treats the end of stream as a complete listing.
                    while (true) {
                        out.writeObject(input.readObject());
                    }
                } catch (EOFException end) {
                    // the whole listing was read
                }
            } else {
                log.error("{} Couldn't obtain remote file list -  {} : {}", getId(), statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (SocketException | SocketTimeoutException | EOFException notFatal) {
            logException(notFatal);
        } catch (Exception e) {
            // Other failures, such as filter rejections or unknown classes, may deactivate the
            // provider.
            logException(e);
            markInactive(e);
        } finally {
            close(response);
        }
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Remote Binary Provider, returning infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean tryToActivate() {
        // The read and compareAndSet let only one of several concurrent callers run the check in
        // each period. The others return the current flag.
        long lastCheck = lastStateCheck.longValue();
        if (System.currentTimeMillis() - lastCheck > checkPeriod) {
            if (lastStateCheck.compareAndSet(lastCheck, System.currentTimeMillis())) {
                // The service id is fetched first. A lookup failure sets active to false, and the
                // ping runs only once an id is known.
                lazyInitRemoteServiceId();
                if (StringUtils.isNotBlank(remoteServiceId)) {
                    verifyState();
                }
            }
        }
        return active;
    }

    private void lazyInitRemoteServiceId() {
        if (StringUtils.isBlank(remoteServiceId)) {
            synchronized (remoteServiceIdLock) {
                if (StringUtils.isBlank(remoteServiceId)) {
                    try {
                        // On success this fills challengeParams and remoteServiceId.
                        getRemoteServiceId();
                    } catch (Exception e) {
                        log.error("Remote endpoint {} unreachable for Remote Binary Provider {}: {} --> setting inactive", remoteUrl, getId(), e.getMessage());
                        log.debug("", e);
                        // A failed lookup deactivates the provider and reports its id and type to
                        // the callback service.
                        active = false;
                        ProviderMetaData metadata = getProviderMetaData();
                        getCallbackService().notifyError(metadata.getId(), metadata.getType());
                    }
                }
            }
        }
    }

    // With verboseLog false (the startup retries), failures return false silently.
    private boolean pingRemoteEndpoint(boolean verboseLog) {
        HttpGet ping = new HttpGet(remoteUrl + "/ping");
        CloseableHttpResponse response = null;
        try {
            log.debug("Remote Binary Provider {} executing ping {}", getId(), ping);
            // Calls the client directly, so the ping carries no token and no local-only header.
            response = client.execute(ping);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                return true;
            }
            if (verboseLog) {
                log.error("Remote endpoint at {} unreachable for '{}'. Got response: {} : {}", remoteUrl, getId(),
                        statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (IOException e) {
            if (verboseLog) {
                log.error("{} Unable to execute ping request to Remote endpoint at {} : {}", getId(), remoteUrl, e.getMessage());
                log.debug("", e);
            }
        } finally {
            close(response);
        }
        // False for any non-200 status or IOException. Runtime exceptions propagate.
        return false;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void destroy() {
        log.debug("Destroying {}", getId());
        IOUtils.closeQuietly(client);
    }

    private void markInactive(Exception e) {
        // This exception type never changes the active state.
        if (e instanceof ConcurrentBufferInputStreamException) {
            log.trace("Caught ConcurrentBufferInputStreamException: {}. skipping deactivation", e.getMessage());
        } else {
            deactivate(e);
        }
    }

    private void deactivate(Exception e) {
        // Uses the same timestamp and period as tryToActivate. A failure within checkPeriod of the
        // last check leaves the state untouched.
        long lastCheck = lastStateCheck.longValue();
        if (System.currentTimeMillis() - lastCheck > checkPeriod) {
            if (lastStateCheck.compareAndSet(lastCheck, System.currentTimeMillis())) {
                // The ping alone decides the new state. The triggering exception is only logged,
                // and only if the ping failed.
                verifyState();
                if (!active) {
                    String msg = "Deactivated remote binary provider " + getId() + " due to: " + e.getMessage();
                    // Still logged at error level, but the stack trace is attached only when debug
                    // is enabled.
                    if (log.isDebugEnabled()) {
                        log.error(msg, e);
                    } else {
                        log.error(msg);
                    }
                }
            }
        }
    }

    private void verifyState() {
        // Sets active true on a 200 ping and false otherwise.
        active = pingRemoteEndpoint(true);
    }

    private boolean shouldExecute(BinaryElementRequest request, String action) {
        return shouldExecute(request.getHeaders(), action);
    }

    private boolean shouldExecute(BinaryStream request, String action) {
        return shouldExecute(request.getHeaders(), action);
    }

    private boolean shouldExecute(Map<String, String> headers, String action) {
        // A request without headers is always forwarded.
        if (headers == null) {
            return true;
        }
        boolean localOnly = headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
        // The checksum is used only in the log message. "NO_VALUE" stands in when it is absent.
        String sha1 = headers.getOrDefault(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), "NO_VALUE");
        if (localOnly) {
            log.debug("Remote binary provider {} detected 'local only' request '{}' for checksum '{}', aborting execution", getId(), action, sha1);
        }
        return !localOnly;
    }

    /**
     * Initialize the client and ping the remote endpoint Asynchronously
     */
    private void initClient() {
        // The token provider is built from the callback service's access settings. Its cache
        // expiry comes from a parameter in seconds.
        permissionProvider = new BinaryStorePermissionProvider(
                "jf-binary-store",
                getCallbackService().getAccessServiceId(),
                getCallbackService().getAccessClient(),
                getCallbackService().getAccessAdminClient(),
                getIntParam("tokenCacheExpiryTimeSec"));

        // maxConnections caps both the per-host and the total pool size.
        client = new AccessHttpClientConfigurator()
                .host(remoteUrl)
                .connectionTimeout(getIntParam("connectionTimeout"))
                .socketTimeout(getIntParam("socketTimeout"))
                .defaultMaxConnectionsPerHost(getIntParam("maxConnections"))
                .maxTotalConnections(getIntParam("maxConnections"))
                .connectionPoolTimeToLive(getIntParam("connectionPoolTimeToLive"))
                .retry(getIntParam("connectionRetry"))
                .userAgent(USER_AGENT)
                .getClient();

        // Ping remote endpoint async to make sure it's reachable
        new Thread(() -> {
            // Runs on a separate thread so initialize() returns at once. Its exceptions are
            // swallowed, and tryToActivate retries the id lookup later.
            try {
                verifyRemoteEndpointIsReady();
                // active is still true here unless the final verbose ping in
                // verifyRemoteEndpointIsReady failed.
                if (active) {
                    lazyInitRemoteServiceId();
                }
            } catch (Exception e) {
                // Allow the provider to attempt initialization again in tryToActivate()
            }
        }).start();
    }

    private void verifyRemoteEndpointIsReady() {
        boolean remoteEndpointOk = false;
        int tries = 0;
        while (!remoteEndpointOk && tries <= INIT_STATE_CHECKS) {
            log.debug("{} trying to ping remote endpoint {}, try #{}", getId(), remoteUrl, tries);
            remoteEndpointOk = pingRemoteEndpoint(false);
            tries++;
            try {
                // Sleeps even after a successful ping, so a reachable remote still delays startup
                // checks by 2 s.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                log.debug("{} interrupted while waiting to check remote endpoint {}", getId(), remoteUrl);
            }
        }
        if (!remoteEndpointOk) {
            log.debug("Remote endpoint {} seems unreachable for provider {}, executing last ping to set state", remoteUrl, getId());
            // Only this last verbose ping sets the state; successful retries leave active as it
            // was.
            verifyState();
        }
    }

    private void getRemoteServiceId() throws IOException, IllegalStateException {
        HttpGet getServiceId = new HttpGet(providerEndpoint());
        CloseableHttpResponse response = null;
        try {
            log.debug("{} executing remote service id retrieval request {}", getId(), getServiceId);
            // The request carries no token, so the remote is expected to answer with a
            // WWW-Authenticate challenge whatever the status.
            response = client.execute(getServiceId);
            Header authHeader = response.getFirstHeader(HttpHeaders.WWW_AUTHENTICATE);
            if (authHeader == null) {
                StatusLine statusLine = response.getStatusLine();
                throw new IllegalStateException("Authorization Header not returned by remote endpoint, got response: " +
                        statusLine.getStatusCode() + " : " + statusLine.getReasonPhrase());
            }
            // Each pattern must match or IllegalStateException is thrown. For example, Bearer
            // realm="r",service="s-1",scope="a,b" yields service s-1, realm r, scope a,b.
            String serviceId = matchToAuthHeader(authHeader, AUTH_CHALLENGE_SERVICE_ID);
            Map<String, String> params = Maps.newHashMap();
            params.put("scope", matchToAuthHeader(authHeader, AUTH_CHALLENGE_SCOPE));
            params.put("realm", matchToAuthHeader(authHeader, AUTH_CHALLENGE_SERVICE_TYPE));
            params.put("service", serviceId);
            // Written before the volatile remoteServiceId. A thread that sees a non-blank id
            // therefore also sees these parameters.
            challengeParams = params;
            remoteServiceId = serviceId;
        } finally {
            close(response);
        }
    }

    private CloseableHttpResponse execute(HttpRequestBase request, BinaryElement binaryElement) throws IOException {
        addRequestMetaHeaders(request, binaryElement.getMd5(), binaryElement.getSha1(), binaryElement.getLength());
        return execute(request);
    }

    private CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        // A new token is requested for every call. Failure there may deactivate the provider.
        String token = getRequestAccessToken();
        request.addHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
        // Marks the call local-only, so the remote's own shouldExecute checks skip any remote
        // providers it has.
        request.addHeader(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "true");
        log.debug("{} executing request {}", getId(), request);
        return client.execute(request);
    }

    private String getRequestAccessToken() {
        try {
            // challengeParams is still null if the service id has not been fetched yet.
            return permissionProvider.getToken(challengeParams, null, remoteUrl, null);
        } catch (Exception e) {
            log.error("Failed to acquire access token for " + remoteServiceId + " -> " + remoteUrl, e);
            markInactive(e);
            throw e;
        }
    }

    private void addRequestMetaHeaders(HttpRequestBase request, String md5, String sha1, long length) {
        request.addHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), md5);
        request.setHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), sha1);
        request.setHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), String.valueOf(length));
    }

    private void close(CloseableHttpResponse response) {
        if (response != null) {
            // The body is drained before closing, which lets the pooled connection be reused.
            EntityUtils.consumeQuietly(response.getEntity());
            IOUtils.closeQuietly(response);
        }
    }

    private String matchToAuthHeader(Header authHeader, Pattern pattern) throws IllegalStateException {
        Matcher remoteServiceIdMatcher = pattern.matcher(authHeader.getValue());
        // find() takes the first match anywhere in the header value and returns its first group.
        if (remoteServiceIdMatcher.find()) {
            return remoteServiceIdMatcher.group(1);
        }
        throw new IllegalStateException("Unexpected Authorization header");
    }

    private String providerEndpoint() {
        return remoteUrl + "/" + PROVIDER_ENDPOINT;
    }

    private String managerEndpoint() {
        return remoteUrl + "/" + MANAGER_ENDPOINT;
    }

    private void logException(Exception e) {
        String err = "Failed to query remote Binary Provider at " + remoteUrl + ": " + e.getMessage();
        // The message is logged at error level. The stack trace appears only at debug level.
        log.error(err);
        log.debug(err, e);
    }
}
