/*
 * Binary provider that forwards exists, get, add and delete calls to a remote binary store over
 * HTTP and tracks whether that remote is reachable. initialize must run first: it derives
 * remoteUrl, reads checkPeriod, builds the pooled client with the auth interceptor from
 * AccessTokenAuthHelper, and then starts a background ping. Each operation skips the remote when
 * the request carries the local-only header, and every outgoing request through execute is itself
 * tagged local-only. Most failures call markInactive, which re-pings at most once per checkPeriod
 * and updates the shared volatile active flag that isReadActive, isWriteActive and tryToActivate
 * report.
 */
package org.jalrenor.storage.binstore.client;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringUtils;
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
import org.jalrenor.client.http.HttpBuilder;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.concurrent.ConcurrentBufferInputStreamException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "remote")
public class RemoteBinaryProvider extends BinaryProviderBase implements StateAwareBinaryProvider,
        BinaryProviderFileCollectionSupport {

    private static final Logger log = LoggerFactory.getLogger(RemoteBinaryProvider.class);

    private static final String PROVIDER_ENDPOINT = "provider";
    private static final String MANAGER_ENDPOINT = "manager";
    private static final String USER_AGENT = "RemoteBinaryProvider/1.0";
    // the file listing carries binary elements (with their headers map) and no other class
    private static final ObjectInputFilter FILE_LIST_FILTER = ObjectInputFilter.Config.createFilter(
            "org.jalrenor.storage.binstore.common.BinaryElementImpl;java.util.HashMap;java.util.Map$Entry;!*");

    private static final String ACTION_EXISTS = "exists";
    private static final String ACTION_GET = "get";
    private static final String ACTION_ADD = "add";
    private static final String ACTION_DELETE = "delete";

    /**
     * The startup loop runs while tries <= this value, so it makes up to six pings (tries 0
     * through 5) before falling back to verifyState.
     */
    private static final int INIT_STATE_CHECKS = 5;

    private CloseableHttpClient client;
    private String remoteUrl;
    /**
     * Millisecond time of the last state check; compareAndSet on it lets only one thread per
     * checkPeriod run verifyState, and the initial 0 makes the first elapsed-time test compare the
     * full epoch time against checkPeriod.
     */
    private AtomicLong lastStateCheck = new AtomicLong(0);
    private long checkPeriod;
    /**
     * Written by verifyState from whichever thread pings and read without locking, hence volatile;
     * it starts true, so the provider counts as active before the first ping finishes.
     */
    private volatile boolean active = true;
    private AccessTokenAuthHelper accessTokenAuthHelper;

    @Override
    public void initialize() {
        // E.g. a remoteUrl parameter of base becomes base/binarystore; the ping, provider and
        // manager paths are appended to this.
        remoteUrl = getParam("remoteUrl") + "/" + "binarystore";
        checkPeriod = getLongParam("checkPeriod");
        // The helper must exist before initClient, which asks it for the auth interceptor.
        accessTokenAuthHelper = new AccessTokenAuthHelper(this);
        initClient();
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    @Nonnull
    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // A local-only request skips the call and reports NOT_PRESENT.
        if (shouldExecute(request, ACTION_EXISTS)) {
            HttpHead exists = new HttpHead(providerEndpoint());
            CloseableHttpResponse response = null;
            try {
                response = execute(exists, request);
                // Any other status, such as 404, falls through to NOT_PRESENT instead of failing.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 200
                    return addResponse(BinaryElementState.PRESENT, request);
                }
            } catch (Exception e) {
                logException(e);
                markInactive(e);
                // Transport failures mark the provider inactive, subject to the checkPeriod
                // throttle, and are rethrown unchecked.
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
        String msg = "Binary not found, the request is restricted to local providers only.";
        if (shouldExecute(request, ACTION_GET)) {
            String sha1 = request.getSha1();
            HttpGet getStream = new HttpGet(providerEndpoint());
            CloseableHttpResponse response = null;
            try {
                response = execute(getStream, request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 200
                    // The response is left open on success; the caller owns the returned content
                    // stream and must close it.
                    return response.getEntity().getContent();
                }
                // A non-200 reply replaces the default message, closes the response, and ends in
                // the BinaryNotFoundException below.
                msg = "Binary with checksum " + sha1 + " not found: " + response.getStatusLine().getReasonPhrase();
                close(response);
                log.debug(msg);

            } catch (Exception e) {
                // There is no finally block here, because the success path must keep the response
                // open, so the error path closes it explicitly.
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
            // Local-only uploads still have their stream drained and discarded, and the element
            // already attached to the BinaryStream is returned.
            if (shouldExecute(binaryStream, ACTION_ADD)) {
                return addStreamInternal(binaryStream);
            }
            consumeStream(binaryStream);

        } catch (SocketTimeoutException stf) {
            // These failures are rethrown without marking the provider as inactive
            throw stf;

        } catch (EOFException eofe) {
            // EOF, length-mismatch and client-stream errors come from the incoming data, so like
            // timeouts they are rethrown without markInactive.
            throw eofe;

        } catch (StreamLengthMissMatchException slp) {
            throw slp;

        } catch (ClientInputStreamException cise) {
            throw cise;

        } catch (Exception e) {
            markInactive(e);
            // Precise rethrow lets e pass under the declared IOException, since the try body
            // throws only IOException and unchecked exceptions.
            throw e;
        }
        return binaryStream.getBinaryElement();
    }

    private BinaryElement addStreamInternal(BinaryStream binaryStream) throws IOException {
        HttpPut addStream = new HttpPut(providerEndpoint());
        // Without a length argument the entity's length is unknown, so the client streams the body
        // as it reads binaryStream's input.
        addStream.setEntity(new InputStreamEntity(binaryStream.getStream()));
        CloseableHttpResponse response = null;
        try {
            // The header-less execute is used, so no checksum headers are added, only the
            // local-only tag.
            response = execute(addStream);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            // Only 201 counts as success; e.g. a 200 reply still raises IOException.
            if (statusCode != HttpStatus.SC_CREATED) { // 201
                String err = statusCode + " : " +
                        statusLine.getReasonPhrase();
                throw new IOException("Failed to send stream to remote endpoint at " + remoteUrl + ", got response: " +
                        err);
            }
            // The 201 body is JSON parsed into the BinaryElement that is returned.
            return BinStoreJacksonUtil.getObjectMapper().readValue(response.getEntity().getContent(),
                    BinaryElement.class);

        } catch (IOException ioe) {
            logException(ioe);
            throw ioe;

        } finally {
            close(response);
        }
    }

    private void consumeStream(BinaryStream binaryStream) {
        try (InputStream in = binaryStream.getStream();) {
            // The stream is read to its end and the bytes are dropped; errors are only logged,
            // never thrown.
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
                // Only 200 means deleted; any other status returns false without marking the
                // provider inactive.
                return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK;  // 200

            } catch (Exception e) {
                logException(e);
                markInactive(e);
                throw new RuntimeException(e);

            } finally {
                close(response);
            }
        }
        // Local-only delete requests report true without contacting the remote.
        return true;
    }

    @Override
    public void collectFiles(@Nullable String subDir, @Nullable Map<String, String> requestHeaders,
                             ObjectOutputStream out) {

        // Local-only listing requests leave out untouched and return at once.
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName())) {
            log.debug("Received file path collection request with {} header, aborting.",
                    BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
            return;
        }
        // This request overrides the client defaults with its own socket timeout and allows
        // circular redirects, up to 20.
        RequestConfig fileListConfig = RequestConfig.custom()
                .setConnectTimeout(getIntParam("connectionTimeout"))
                // use a dedicated socket timeout for the file listing
                .setSocketTimeout(getIntParam("fileListSocketTimeout"))
                .setCircularRedirectsAllowed(true)
                .setMaxRedirects(20)
                .build();
        // go over the list of files and report
        String queryParam = (StringUtils.isBlank(subDir)) ? "" : ("?dir=" + UrlEscapers.urlFormParameterEscaper().escape(subDir));
        // A blank subDir lists the whole store; otherwise dir is form-escaped, e.g. "a b" becomes
        // "a+b".
        HttpGet listFiles = new HttpGet(managerEndpoint() + "/listFiles" + queryParam);
        listFiles.setConfig(fileListConfig);
        // Add SKIP_CACHE header if needed
        if (requestHeaders != null && requestHeaders.containsKey(BinaryElementHeaders.SKIP_CACHE.getHeaderName())) {
            // Only the presence of the SKIP_CACHE header matters; the forwarded value is always
            // "true".
            listFiles.addHeader(BinaryElementHeaders.SKIP_CACHE.getHeaderName(), "true");
        }

        CloseableHttpResponse response = null;
        try {
            // execute also adds the local-only header to this listing request.
            response = execute(listFiles);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                // Only a 200 is parsed; any other status is logged, and out receives nothing.
                extractFilesList(out, response);

            } else {
                log.error("{} Couldn't obtain remote file list -  {} : {}", getId(), statusLine.getStatusCode(),
                        statusLine.getReasonPhrase());
            }
        } catch (SocketException | SocketTimeoutException | EOFException notFatal) {
            // socket read errors are logged without marking the provider as inactive
            logException(notFatal);

        } catch (Exception e) {
            // Other failures, including ClassNotFoundException or filter rejections while reading,
            // mark the provider inactive but are not rethrown.
            logException(e);
            markInactive(e);

        } finally {
            close(response);
        }
    }

    private void extractFilesList(ObjectOutputStream out, CloseableHttpResponse response)
            throws IOException, ClassNotFoundException {

        // The body is a Java serialization stream whose objects are copied into out one at a time;
        // try-with-resources closes the input afterwards.
        try (ObjectInputStream input = new ObjectInputStream(response.getEntity().getContent())) {
            // The filter must be in place before the first readObject; it admits only the element,
            // HashMap and Map$Entry classes and rejects every other class with
            // InvalidClassException.
            input.setObjectInputFilter(FILE_LIST_FILTER);
            try {
                // de-serialize file object (one by one) and stream it over
                while (true) {
                    // The loop ends only through an exception: EOFException at end of stream is
                    // the normal exit, and anything else propagates.
                    out.writeObject(input.readObject());
                }
            } catch (EOFException eof) {
                // done!
            }
        }
    }

    @Nonnull
    @Override
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Remote Binary Provider, returning infinite storage info");
        // A constant is returned and the remote is never contacted.
        return INFINITE_STORAGE_INFO;
    }

    @Override
    public boolean tryToActivate() {
        // check if remote endpoint available
        long l = lastStateCheck.longValue();
        // Both the elapsed-time test and a winning compareAndSet are needed, so concurrent callers
        // in one window don't all ping; e.g. with checkPeriod 15000 and the last check 10000 ms
        // ago, no ping runs and the cached flag is returned.
        if ((System.currentTimeMillis() - l > checkPeriod) && lastStateCheck.compareAndSet(l,
                System.currentTimeMillis())) {
            verifyState();
        }
        return active;
    }

    private boolean pingRemoteEndpoint(boolean verboseLog) {
        HttpGet ping = new HttpGet(remoteUrl + "/ping");
        CloseableHttpResponse response = null;
        try {
            log.debug("Remote Binary Provider {} executing ping {}", getId(), ping);
            // The client is called directly, so the ping has no local-only header but still passes
            // through the auth interceptor.
            response = client.execute(ping);
            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                return true;
            }
            // verboseLog is false during the startup retries, so their failures stay out of the
            // error log.
            if (verboseLog) {
                log.error("Remote endpoint at {} unreachable for '{}'. Got response: {} : {}", remoteUrl, getId(),
                        statusLine.getStatusCode(), statusLine.getReasonPhrase());
            }
        } catch (IOException e) {
            if (verboseLog) {
                log.error("{} Unable to execute ping request to Remote endpoint at {} : {}", getId(), remoteUrl, e
                        .getMessage());
                log.debug("", e);
            }
            return false;

        } finally {
            close(response);
        }
        return false;
    }

    @Override
    public boolean isReadActive() {
        return active;
    }

    @Override
    public boolean isWriteActive() {
        // Reads and writes share the single active flag.
        return isReadActive();
    }

    @Override
    public void destroy() {
        log.debug("Destroying {}", getId());
        IOUtils.closeQuietly(client);
    }

    private void markInactive(Exception e) {
        // ConcurrentBufferInputStreamException leaves the active flag untouched.
        if (e instanceof ConcurrentBufferInputStreamException) {
            log.trace("Caught ConcurrentBufferInputStreamException: {}. skipping deactivation", e.getMessage());
        } else {
            deactivate(e);
        }
    }

    private void deactivate(Exception e) {
        long l = lastStateCheck.longValue();
        // lazily limit checks of verifyState method to once per checkPeriod in case of quick sequence of failures.
        if ((System.currentTimeMillis() - l > checkPeriod) && lastStateCheck.compareAndSet(l,
                System.currentTimeMillis())) {
            // Only the thread that wins compareAndSet pings; the others return without changing
            // state.
            verifyState();
            if (!active) {
                String msg = "Deactivated remote binary provider " + getId() +
                        " due to: " + e.getMessage();
                // With debug enabled, the stack trace is logged at error level; otherwise only the
                // message is logged.
                if (log.isDebugEnabled()) {
                    log.error(msg, e);

                } else {
                    log.error(msg);
                }
            }
        }
    }

    private void verifyState() {
        // A failed ping here logs at error level, unlike the quiet startup retries.
        active = pingRemoteEndpoint(true);
    }

    private boolean shouldExecute(BinaryElementRequest request, String action) {
        return shouldExecute(request.getHeaders(), action);
    }

    private boolean shouldExecute(BinaryStream request, String action) {
        return shouldExecute(request.getHeaders(), action);
    }

    private boolean shouldExecute(Map<String, String> headers, String action) {
        // Requests without headers always go to the remote.
        if (headers == null) {
            return true;
        }
        boolean localOnly = headers.containsKey(BinaryElementHeaders.LOCAL_ONLY.getHeaderName());
        // sha1 is used only for the log line and shows "NO_VALUE" when the header is absent.
        String sha1 = headers.getOrDefault(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), "NO_VALUE");
        if (localOnly) {
            log.debug("Remote binary provider {} detected 'local only' request '{}' for checksum '{}', aborting execution",
                    getId(), action, sha1);
        }
        return !localOnly;
    }

    private void initClient() {
        // maxConnections caps both the per-route and the total pool size, so the whole pool can
        // serve the single remote host.
        client = new HttpBuilder().
                host(remoteUrl).
                connectionTimeout(getIntParam("connectionTimeout")).
                socketTimeout(getIntParam("socketTimeout")).
                maxConnectionsPerRoute(getIntParam("maxConnections")).
                maxTotalConnections(getIntParam("maxConnections")).
                connectionPoolTTL(getIntParam("connectionPoolTimeToLive")).
                retry(getIntParam("connectionRetry")).
                userAgent(USER_AGENT).
                addRequestInterceptor(accessTokenAuthHelper.createAuthInterceptor()).
                build();

        // The readiness check runs on its own thread so initialize returns at once; any exception
        // from it is dropped.
        Thread safeVerify = new Thread(() -> {
            try {
                verifyRemoteEndpointIsReady();
            } catch (Exception ignore) {
            }
        });
        safeVerify.start();
    }

    private void verifyRemoteEndpointIsReady() {
        boolean remoteEndpointOk = false;
        int tries = 0;
        while (!remoteEndpointOk && tries <= INIT_STATE_CHECKS) {
            log.debug("{} trying to ping remote endpoint {}, try #{}", getId(), remoteUrl, tries);
            // Each try is followed by a 2-second sleep, so six failed tries take about 12 seconds
            // plus ping time.
            remoteEndpointOk = pingRemoteEndpoint(false);
            tries++;
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt is only logged, and the loop keeps going.
                log.debug("{} interrupted while waiting to check remote endpoint {}", getId(), remoteUrl);
            }
        }
        if (!remoteEndpointOk) {
            log.debug("Remote endpoint {} seems unreachable for provider {}, executing last ping to set state",
                    remoteUrl, getId());
            // A final verbose ping sets active; when a startup ping succeeds, active keeps its
            // initial true value.
            verifyState();
        }
    }

    /**
     * Requests tied to a BinaryElement carry its md5, sha1 and length as headers, e.g. length 1024
     * is sent as "1024".
     */
    private CloseableHttpResponse execute(HttpRequestBase request, BinaryElement binaryElement) throws IOException {
        addRequestMetaHeaders(request, binaryElement.getMd5(), binaryElement.getSha1(), binaryElement.getLength());
        return execute(request);
    }

    private CloseableHttpResponse execute(HttpRequestBase request) throws IOException {
        // Disable this provider on the remote content server, to protect against loop access
        request.addHeader(BinaryElementHeaders.LOCAL_ONLY.getHeaderName(), "true");
        log.debug("{} executing request {}", getId(), request);
        return client.execute(request);
    }

    private void addRequestMetaHeaders(HttpRequestBase request, String md5, String sha1, long length) {
        request.addHeader(BinaryElementHeaders.CHECKSUM_MD5.getHeaderName(), md5);
        request.setHeader(BinaryElementHeaders.CHECKSUM_SHA1.getHeaderName(), sha1);
        request.setHeader(BinaryElementHeaders.ACTUAL_LENGTH.getHeaderName(), String.valueOf(length));
    }

    private void close(CloseableHttpResponse response) {
        if (response != null) {
            // Consuming the entity before closing lets the pooled connection be reused; both calls
            // swallow their errors.
            EntityUtils.consumeQuietly(response.getEntity());
            IOUtils.closeQuietly(response);
        }
    }

    private String providerEndpoint() {
        return remoteUrl + "/" + PROVIDER_ENDPOINT;
    }

    private String managerEndpoint() {
        return remoteUrl + "/" + MANAGER_ENDPOINT;
    }

    private void logException(Exception e) {
        String err = "Failed to query remote Binary Provider at " + remoteUrl + ": " +
                e.getMessage();
        log.error(err);
        log.debug(err, e);
    }
}
