/*
 * Stores and fetches binaries on an HDFS cluster through the WebHDFS REST interface, acting as one
 * link in a chain of binary providers that hands misses on to next(). initialize() must run first:
 * it reads configuration, builds the base URL and the HTTP client, and checks that the cluster
 * answers. Every remote call then goes through buildURL() to form a relative path and either
 * request(), which expects a JSON reply, or a direct execute for streams and uploads. Uploads are
 * a two-step create: a PUT to the name node returns a redirect, and the file bytes are PUT to the
 * redirect target.
 */
package org.talleto.addon.filestore.hdfs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.annotation.Nonnull;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.talleto.addon.filestore.http.exceptions.ItemNotFoundException;
import org.talleto.addon.filestore.http.exceptions.MalformedResponseException;
import org.talleto.addon.filestore.http.exceptions.ProtocolException;
import org.talleto.addon.filestore.validators.EnterpriseBinaryProviderProtector;
import org.talleto.util.HttpClientConfigurator;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.ObjectCodec;
import org.codehaus.jackson.map.ObjectMapper;
import org.jets3t.service.impl.rest.httpclient.HttpMethodReleaseInputStream;
import org.jalrenor.client.http.CloseableHttpClientDecorator;
import org.jalrenor.client.util.KeyStoreProvider;
import org.jalrenor.client.util.KeyStoreProviderException;
import org.jalrenor.client.util.KeyStoreProviderFactory;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.storage.binstore.annotation.BinaryProviderClassInfo;
import org.jalrenor.storage.binstore.common.PreProcessChecksumBinaryStream;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryStream;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementRequest;
import org.jalrenor.storage.binstore.ifc.model.BinaryElementState;
import org.jalrenor.storage.binstore.ifc.model.BinaryProvidersResponseMap;
import org.jalrenor.storage.binstore.ifc.model.StorageInfo;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderProtector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BinaryProviderClassInfo(nativeName = "hdfs")
public class HdfsBinaryProvider extends BinaryProviderBase {
    private static final Logger log = LoggerFactory.getLogger(HdfsBinaryProvider.class);

    /**
     * Built in initialize(); getStream() and addStream() call it to decide whether HDFS use is
     * allowed.
     */
    private BinaryProviderProtector binaryProviderProtector;
    /**
     * Base URL ending in "/webhdfs/v1/"; getRequestUri() prepends it to every path from
     * buildURL().
     */
    private URL server = null;
    private String principal;
    private String nameNode;
    private String dataDir;
    /**
     * True when a keytab or a password is configured; selects Kerberos execution in
     * executeSecure() and suppresses the user.name query parameter in buildURL().
     */
    private boolean kerberos;
    private String keyTabLocation;
    private char[] principalPassword;
    private String keyStoreLocation;
    private String keyStorePassword;
    private boolean trustSelfSignCert;
    private boolean noHostVerification;
    /**
     * Shared HTTP client, set once in initHttpClient() and used for every request afterwards.
     */
    private CloseableHttpClientDecorator client = null;
    /**
     * Local staging directory for uploads whose content is not already in a file; each staged file
     * is deleted after its upload attempt.
     */
    private File tmpDir;

    @Override
    public void initialize() {
        // The order below matters: loadConfigParams() sets the kerberos flag that readSslConfig()
        // checks, createServerUrl() needs nameNode, initHttpClient() needs the server host and
        // keystore settings, and the connection check needs the client.
        binaryProviderProtector = new EnterpriseBinaryProviderProtector(this.getClass(), getParam("endpoint"));
        initTmpDir();
        loadConfigParams();
        createServerUrl();
        initHttpClient();
        verifyConnectionToHdfs();
        log.info("HDFS connection verified successfully.");
    }

    private void initTmpDir() {
        tmpDir = new File(new File(getParam("binariesDir")), getParam("tempDir"));
        // exists() is checked first so an already present directory is not treated as a failed
        // mkdirs().
        if (!tmpDir.exists() && !tmpDir.mkdirs()) {
            throw new RuntimeException("Creating /tmp dir has failed");
        }
    }

    private void loadConfigParams() {
        principal = getParam("principal");
        if (StringUtils.isBlank(principal)) {
            throw new RuntimeException("HDFS principal must be specified.");
        }
        nameNode = getParam("nameNode");
        if (StringUtils.isBlank(nameNode)) {
            throw new RuntimeException("HDFS name mode address must be specified.");
        }
        dataDir = getParam("dataDir");
        keyTabLocation = getParam("keyTabLocation");
        principalPassword = getParam("principalPassword") != null ? getParam("principalPassword").toCharArray() : null;
        // Keytab and password are mutually exclusive; having neither means insecure mode, having
        // exactly one means Kerberos.
        if (!StringUtils.isBlank(keyTabLocation) && principalPassword != null) {
            throw new RuntimeException("HDFS secure mode cannot be based on keytab AND password.\n" +
                    "They are mutually exclusive please configure keyTabLocation OR principalPassword.");
        }
        if (StringUtils.isBlank(keyTabLocation) && principalPassword == null) {
            log.warn("No kerberos security configuration provided for HDFS connection, using insecure mode.");
            kerberos = false;
        } else {
            kerberos = true;
        }
        readSslConfig();
    }

    private void readSslConfig() {
        keyStoreLocation = getParam("keyStoreLocation");
        // A keystore is optional in insecure mode, but once a location is given its password
        // becomes mandatory; in Kerberos mode the location itself is mandatory.
        if (!StringUtils.isBlank(keyStoreLocation)) {
            String keyStorePassword = getParam("keyStorePassword");
            if (StringUtils.isBlank(keyStorePassword)) {
                throw new RuntimeException("HDFS keyStorePassword must be specified.");
            }
            this.keyStorePassword = keyStorePassword;
            trustSelfSignCert = getBooleanParam("trustSelfSignCert");
            noHostVerification = getBooleanParam("noHostVerification");
        } else if(kerberos){
            throw new RuntimeException("HDFS keyStoreLocation must be specified when working in secure mode.");
        }
    }

    protected void createServerUrl() {
        String message = "A valid HDFS endpoint address must be specified";
        server = urlBuilder(null, nameNode, message);
        message = "The WebHDFS REST endpoint is not a URL.";
        server = urlBuilder(server, "/webhdfs/v1/", message);
    }

    /**
     * Takes a url of type String and transforms it to a URL type,
     * appending it to the given base URL if one is provided.
     *
     * @param server the baseUrl in case url is a relative path
     * @param url String representation of the URL
     * @param message the message to be used in case of exception
     */
    private static URL urlBuilder(URL server, String url, String message) {
        if (url == null) {
            throw new RuntimeException("Invalid Url, the url field can't be null");
        }
        // Any parse failure, including MalformedURLException, is replaced by a RuntimeException
        // carrying only the caller's message; the original cause is not attached.
        try {
            if (server == null) {
                server = new URL(url);
            } else {
                server = new URL(server + url);
            }
            return server;
        } catch (Exception e) {
            throw new RuntimeException(message);
        }
    }

    private void initHttpClient() {
        int connectionTimeout = getIntParam("connectionTimeout");
        int connectionSoTimeout = getIntParam("connectionSoTimeout");
        int connectionRetry = getIntParam("connectionRetry");

        HttpClientConfigurator conf = new HttpClientConfigurator();
        conf.host(server.getHost());
        conf.connectionTimeout(connectionTimeout);
        conf.socketTimeout(connectionSoTimeout);
        conf.retry(connectionRetry, false);
        conf.useKerberos(kerberos);
        try {
            // If the keystore cannot be loaded, insecure mode just logs and continues without it,
            // while Kerberos mode aborts initialization.
            KeyStoreProvider provider = KeyStoreProviderFactory.getProvider(keyStoreLocation, keyStorePassword);
            conf.keyStoreProvider(provider);
        } catch (KeyStoreProviderException e) {
            log.warn("Could not register KeyStore. {}", e.getMessage());
            log.debug("Could not register KeyStore '{}'. {}", keyStoreLocation, e);
            if (kerberos) {
                throw new RuntimeException("HDFS KeyStore could not be loaded, it is required in secure mode.", e);
            }
        }
        conf.trustSelfSignCert(trustSelfSignCert);
        conf.noHostVerification(noHostVerification);
        // The cast assumes the configurator builds a CloseableHttpClientDecorator, which is needed
        // for the executeKerberos() calls in executeSecure().
        client = (CloseableHttpClientDecorator) conf.registerMBean(HdfsBinaryProvider.class.getSimpleName()).build();
    }

    /**
     * Verify that the HDFS cluster is available and the configured HDFS folder exists to access it later.
     * If not, throws an exception.
     */
    private void verifyConnectionToHdfs() {
        log.info("Verifying connection to HDFS server: " + server.toString());
        // testOnly is true, so dataDir is not prepended and the status request targets the WebHDFS
        // root itself, i.e. "<server>?op=GETFILESTATUS" plus user.name in insecure mode.
        String path = buildURL(null, "GETFILESTATUS", true);
        String err = "Problem connecting to HDFS server: '" + server.toString() + "'";
        // request() throws on any status other than 200 or a reply without a FileStatus object, so
        // reaching the type check means the server answered properly.
        JsonNode node = request(path, "GET", HttpStatus.SC_OK, "FileStatus", err);
        if (node.get("type") != null && "DIRECTORY".equals(node.get("type").asText())) {
            return;
        } else {
            err += ". Configured path '" + path + "' is not a directory.";
            throw new RuntimeException(err);
        }
    }

    @Override
    public BinaryProvidersResponseMap exists(BinaryElementRequest request) {
        // A successful GETFILESTATUS marks the element present; a 404 surfaces as
        // ItemNotFoundException and marks it absent. Either way the request is passed down the
        // chain so later providers add their own state; other failures propagate.
        String path = buildURL(request.getSha1(), "GETFILESTATUS");
        String err = "Failed to check if file of checksum " + request + " exists";
        try {
            request(path, "GET", HttpStatus.SC_OK, "FileStatus", err);
            addResponse(BinaryElementState.PRESENT, request);
            return next().exists(request);
        } catch (ItemNotFoundException ex) {
            addResponse(BinaryElementState.NOT_PRESENT, request);
            return next().exists(request);
        }
    }

    @Override
    public boolean delete(BinaryElementRequest request) {
        String sha1 = request.getSha1();
        String path = buildURL(sha1, "DELETE");
        String err = "Failed to delete file of checksum " + sha1;
        // WebHDFS answers a DELETE with a JSON object whose "boolean" field is true when the file
        // was removed.
        JsonNode node = request(path, "DELETE", HttpStatus.SC_OK, "boolean", err);
        if (node != null && node.asBoolean()) {
            return true;
        }
        // A false DELETE result is double-checked: if a status lookup now gets 404 the file is
        // gone and the delete counts as successful; if it is still found, false is returned.
        path = buildURL(sha1, "GETFILESTATUS");
        err = "Failed to check if file of checksum " + sha1 + " was deleted";
        try {
            request(path, "GET", HttpStatus.SC_OK, "FileStatus", err);
            return false;
        } catch (ItemNotFoundException ex) {
            return true;
        }
    }

    @Override
    @Nonnull
    public StorageInfo getStorageInfo() {
        log.debug("Storage info is not supported in Hdfs binary provider, returning infinite storage info");
        return INFINITE_STORAGE_INFO;
    }

    @Nonnull
    @Override
    public InputStream getStream(BinaryElementRequest request) throws BinaryNotFoundException {
        // The license check precedes any network call, so an unlicensed setup fails before
        // touching HDFS.
        permittedByLicense();
        String sha1 = request.getSha1();
        String path = buildURL(sha1, "OPEN");
        CloseableHttpResponse resp;
        try {
            HttpGet req = new HttpGet(getRequestUri(path));
            resp = executeSecure(req);
            int code = resp.getStatusLine().getStatusCode();
            // return the stream unless we got 404 from the server (the file is not there)
            if (HttpStatus.SC_OK == code) {
                // The returned stream wraps the live response, so the caller must close it to
                // release the connection; it is not closed here on success.
                return new HttpMethodReleaseInputStream(resp);
            } else {
                // The unused response is closed before either falling through to the next provider
                // on 404 or failing on any other status.
                IOUtils.closeQuietly(resp);
                if (HttpStatus.SC_NOT_FOUND != code) {
                    log.error("Failed to download blob '{}' from HDFS cluster", sha1);
                    throw new RuntimeException("Failed to get Stream for '" + sha1 + "' from HDFS cluster");
                } else {
                    return next().getStream(request);
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException("Problem getting stream '" + path + "' on " + server.toString() + ": " +
                    ex.getMessage(), ex);
        }
    }

    protected String getRequestUri(String path) {
        return server + path;
    }

    @Override
    public BinaryElement addStream(BinaryStream binaryStream) throws IOException {
        permittedByLicense();
        BinaryElement binaryElement;
        File file;
        // A pre-processed stream already has its content in a file, so it is uploaded directly;
        // otherwise the content is first copied into tmpDir. In both cases uploadContent() deletes
        // that file afterwards.
        if (binaryStream instanceof PreProcessChecksumBinaryStream) {
            file = ((PreProcessChecksumBinaryStream) binaryStream).getFile();
        } else {
            file = uploadContentToTempDir(binaryStream);
        }
        String sha1 = binaryStream.getSha1();
        // overwrite=true lets a repeated upload of the same checksum replace the existing HDFS
        // file instead of failing.
        String uploadPath = buildURL(sha1, "CREATE", "overwrite=true");
        binaryElement = uploadContent(binaryStream, file, uploadPath);
        return binaryElement;
    }

    private BinaryElement uploadContent(BinaryStream binaryStream, File tempFile, String path)
            throws IOException {
        CloseableHttpResponse uploadResponse = null;
        try {
            // Step one of the WebHDFS create: the name node replies with a redirect pointing at
            // the node that will receive the bytes.
            URL url = fetchDeployUrl(path);
            if (url == null) {
                throw new MalformedResponseException("Server response is malformed, please check configuration");
            }
            HttpPut uploadRequest = new HttpPut(url.toString());
            uploadRequest.setEntity(new FileEntity(tempFile, ContentType.APPLICATION_OCTET_STREAM));
            // The data PUT goes through executePlain(), without Kerberos, because it targets the
            // redirect location returned by the authenticated first step.
            uploadResponse = executePlain(uploadRequest);
            verifyResponse(uploadResponse);
            int code = uploadResponse.getStatusLine().getStatusCode();
            if (code != HttpStatus.SC_CREATED) {
                String err = "Unexpected response from server: " + code;
                String msg = uploadResponse.getStatusLine().getReasonPhrase();
                if (msg != null) {
                    err += " " + msg;
                }
                err += ".";
                throw new RuntimeException(err);
            }
            // The length is read from the local file before the finally block deletes it.
            return getCallbackService()
                    .createBinaryElement(binaryStream.getSha1(), binaryStream.getSha2(), binaryStream.getMd5(),
                            tempFile.length());
        } finally {
            IOUtils.closeQuietly(uploadResponse);
            // Cleanup runs whether the upload succeeded or threw, so the staged or pre-processed
            // file never outlives this call.
            if (tempFile.exists()) {
                boolean delete = tempFile.delete();
                if (!delete) {
                    log.warn("Could not delete tmp file: " + tempFile.getName());
                }
            }
        }
    }

    private void verifyResponse(CloseableHttpResponse uploadResponse) {
        if (uploadResponse == null || uploadResponse.getStatusLine() == null) {
            throw new MalformedResponseException("Server response is malformed, please check configuration");
        }
    }

    private File uploadContentToTempDir(BinaryStream binaryStream) throws IOException {
        File tempFile;
        try {
            // The nanoTime suffix only varies the name; createTempFile itself guarantees a fresh
            // file in tmpDir.
            tempFile = File.createTempFile("hdfs-", Long.toString(System.nanoTime()), tmpDir);
            Files.copy(binaryStream.getStream(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // The source stream is closed even when the copy fails, so the caller must not reuse
            // binaryStream afterwards.
            IOUtils.closeQuietly(binaryStream);
        }
        return tempFile;
    }

    private URL fetchDeployUrl(String path) throws IOException {
        CloseableHttpResponse response = null;
        URL url;
        try {
            RequestConfig.Builder config = RequestConfig.custom();
            config.setRedirectsEnabled(false);
            HttpPut request = new HttpPut(getRequestUri(path));
            response = executeSecure(request);
            verifyResponse(response);
            int code = response.getStatusLine().getStatusCode();
            // Only a 307 is accepted here; a name node that answered 201 directly or any error
            // status aborts the upload with the status and reason phrase.
            if (code != HttpStatus.SC_TEMPORARY_REDIRECT) {
                String err = "Unexpected response from server: " + code;
                String msg = response.getStatusLine().getReasonPhrase();
                if (msg != null) {
                    err += " " + msg;
                }
                err += ".";
                throw new RuntimeException(err);
            }
            if (StringUtils.isBlank(response.getFirstHeader("Location").getValue())) {
                throw new MalformedResponseException("Redirect location is not specified");
            }
            // The redirect target is an absolute URL from the Location header, so it is used as-is
            // rather than appended to server.
            url = new URL(response.getFirstHeader("Location").getValue());
        } finally {
            IOUtils.closeQuietly(response);
        }
        return url;
    }

    private CloseableHttpResponse executeSecure(HttpRequestBase req) throws IOException {
        if (kerberos) {
            // A keytab takes precedence; otherwise the password is used, which loadConfigParams()
            // guarantees is set when kerberos is true.
            if (!StringUtils.isBlank(keyTabLocation)) {
                return client.executeKerberos(principal, keyTabLocation, req);
            }
            return client.executeKerberos(principal, principalPassword, req);
        } else {
            return executePlain(req);
        }
    }

    private CloseableHttpResponse executePlain(HttpRequestBase req) throws IOException {
        return client.execute(req);
    }

    /**
     * Sends one request, parses the body as a JSON tree and returns only the child named
     * expectedType, such as "FileStatus" or "boolean".
     */
    private JsonNode request(String path, String httpMethod, int expectedCode,
                             String expectedType, String err) {
        JsonFactory factory = getJsonFactory();
        CloseableHttpResponse resp = null;
        InputStream instream = null;
        JsonParser parser = null;
        JsonNode node = null;
        try {
            HttpRequestBase req = createHttpRequest(httpMethod, getRequestUri(path));
            resp = executeSecure(req);
            if (resp == null || resp.getStatusLine() == null) {
                throw new MalformedResponseException("HDFS server response is malformed, please check your " +
                        "configuration");
            }
            // The body is parsed before the status is checked so that an error reply's JSON can be
            // used as the exception message.
            if (resp.getEntity() != null) {
                instream = resp.getEntity().getContent();
                parser = factory.createJsonParser(instream);
                node = parser.readValueAsTree();
            }
            int response = resp.getStatusLine().getStatusCode();
            if (response != expectedCode) {
                String error = "unknown";
                if (node != null) {
                    error = node.toString();
                }
                // A 404 becomes ItemNotFoundException, which exists() and delete() catch to mean
                // "absent"; any other unexpected status becomes a plain RuntimeException.
                throwContextException(response, error);
            }
            if (node == null || node.get(expectedType) == null) {
                String error = err + ": Response JSON object is not valid ";
                error += expectedType + " object.";
                throw new MalformedResponseException(error);
            }
            return node.get(expectedType);
        } catch (IOException ex) {
            String error = err + ": " + ex.getMessage();
            throw new ProtocolException(error, ex);
        } finally {
            // Resources are closed innermost first: parser, then the entity stream, then the
            // response, on every path out of the method.
            IOUtils.closeQuietly(parser);
            IOUtils.closeQuietly(instream);
            IOUtils.closeQuietly(resp);
        }
    }

    private JsonFactory getJsonFactory() {
        JsonFactory factory = new JsonFactory();
        // readValueAsTree() needs a codec on the parser's factory, so an ObjectMapper is attached
        // to each new factory.
        ObjectCodec codec = new ObjectMapper(factory);
        factory.setCodec(codec);
        return factory;
    }

    private void throwContextException(int responseCode, String message) {
        switch (responseCode) {
            case HttpStatus.SC_NOT_FOUND:
                throw new ItemNotFoundException(message);
            default:
                throw new RuntimeException(message);
        }
    }

    private HttpRequestBase createHttpRequest(String httpMethod, String url) {
        // The assertion only runs with assertions enabled; an unknown method name is still
        // rejected by the switch default.
        assert !StringUtils.isBlank(httpMethod) : "httpMethod cannot be empty";
        switch (httpMethod) {
            case "PUT":
                return new HttpPut(url);
            case "POST":
                return new HttpPost(url);
            case "DELETE":
                return new HttpDelete(url);
            case "HEAD":
                return new HttpHead(url);
            case "GET":
                return new HttpGet(url);
            default:
                throw new IllegalArgumentException("Unsupported http method: " + httpMethod);
        }
    }

    protected String buildURL(String sha1, String oper, String ... other) {
        return buildURL(sha1, oper, false, other);
    }

    /**
     * Example with sha1 "ab12cd", oper CREATE, other "overwrite=true", principal "hdfs", insecure
     * mode and dataDir "/data": first "ab/ab12cd?op=CREATE&user.name=hdfs&overwrite=true", then
     * "/data/ab/ab12cd?...", and since server ends in "/" the leading slash is trimmed to
     * "data/ab/ab12cd?...".
     */
    protected String buildURL(String sha1, String oper, boolean testOnly, String ... other) {
        String path = "";
        if (sha1 != null) {
            // Files are sharded into folders named by the first two checksum characters, so sha1
            // must have at least two characters.
            path = sha1.substring(0, 2) + "/" + sha1;
        }
        path += "?op=" + oper;
        // In Kerberos mode identity comes from authentication, so user.name is only sent in
        // insecure mode.
        if (!StringUtils.isBlank(principal) && !kerberos) {
            path += "&user.name=" + principal;
        }
        for (String o : other) {
            path += "&" + o;
        }
        // A blank or "/" dataDir means files live directly under the WebHDFS root; testOnly skips
        // the prefix entirely.
        if (!testOnly && !StringUtils.isBlank(dataDir) && !"/".equals(dataDir)) {
            path = dataDir + (!dataDir.endsWith("/") ? "/" : "") + path;
            if (server.toString().endsWith("/") && path.startsWith("/")) {
                path = PathUtils.trimLeadingSlashes(path);
            }
        }
        return path;
    }

    private void permittedByLicense() {
        String errorMessage = "HDFS binary provider is supported only with HA license";
        // Called only from getStream() and addStream(); exists() and delete() run without this
        // check.
        binaryProviderProtector.assertPermitted(errorMessage);
    }

}
