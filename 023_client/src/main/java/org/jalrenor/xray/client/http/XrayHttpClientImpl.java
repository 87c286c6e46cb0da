/*
 * Sends Xray REST requests through one Apache HttpClient, built in the constructor with timeouts,
 * proxy, a retry handler and a pair of auth interceptors. Each verb method turns an
 * XrayHttpRequest into an Apache request for the configured context path and stores it on that
 * request. It then hands the request to execute, which reads it back, sends it and maps the
 * outcome onto a new instance of the requested response type. Login failures, unreachable servers,
 * empty bodies and error statuses come back as a status set on that instance rather than as
 * exceptions.
 */
package org.jalrenor.xray.client.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.xray.client.auth.TokenCredentials;
import org.jalrenor.xray.client.auth.XrayPreemptiveAuthRequestInterceptor;
import org.jalrenor.xray.client.auth.XrayPreemptiveAuthResponseInterceptor;
import org.jalrenor.xray.client.exception.XrayLoginException;
import org.jalrenor.xray.client.heartbeat.XrayVersionResponse;
import org.jalrenor.xray.client.http.auth.XrayTokenProvider;
import org.jalrenor.xray.client.http.utils.HttpUtils;
import org.jalrenor.xray.client.model.ErrorsModel;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.response.XrayResponseBase;
import org.jalrenor.xray.client.utils.RequestRetryHandler;
import org.jalrenor.xray.client.utils.XrayClientHelper;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Xray http client implementation.
 *
 */
public class XrayHttpClientImpl implements XrayHttpClient {

    /**
     * Logs under the interface's class name, not this implementation's.
     */
    private static final Logger log = LoggerFactory.getLogger(XrayHttpClient.class);

    /**
     * Passed to connectionPoolTTL; the unit is set by the inherited builder.
     */
    public static final int CONNECTION_POOL_TTL = 30;
    private static final String USER_AGENT = "XrayJavaClient/1.0.8";

    /**
     * Created once and shared by every request; released only by close().
     */
    private CloseableHttpClient httpClient;
    /**
     * The path part of the configured URL, combined with each request's path by
     * HttpUtils.getRequestUrl.
     */
    private String contextPath;

    /**
     * When usedForBuild is true, the build socket timeout replaces the regular one; all other
     * settings are the same.
     */
    public XrayHttpClientImpl(XrayConfig config, XrayTokenProvider tokenProvider, boolean usedForBuild) {
        // One credentials object is handed to both the request and the response interceptor, so
        // the two work on the same instance.
        TokenCredentials tokenCredentials = new TokenCredentials(config.isPerformTokenExpiryValidation());
        String xrayConfigUrl = config.getUrl();
        httpClient = new XrayHttpClientConfigurator()
                .hostFromUrl(xrayConfigUrl)
                .maxTotalConnections(config.getMaxConnections())
                .connectionTimeout(config.getConnectionTimeout())
                .socketTimeout(usedForBuild ? config.getBuildsSocketTimeout() : config.getSocketTimeout()) // builds use their own timeout value
                .connectionPoolTTL(CONNECTION_POOL_TTL)
                .addRequestInterceptor(new XrayPreemptiveAuthRequestInterceptor(tokenCredentials, tokenProvider))
                .addResponseInterceptor(new XrayPreemptiveAuthResponseInterceptor(tokenCredentials))
                .setRetryHandler(new RequestRetryHandler())
                .proxy(config.getProxyConfig())
                .userAgent(USER_AGENT)
                .build();

        contextPath = HttpUtils.getUrlContextPath(xrayConfigUrl);
    }

    @Override
    public <T extends XrayResponseBase> T put(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest, contextPath);
        HttpPut httpPut = new HttpPut(url);
        XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPut);
        // execute reads the request back from xrayRequest through getHttpRequest, so it must be
        // stored before that call.
        xrayRequest.setRequest(httpPut);
        return execute(xrayRequest);
    }

    @Override
    public <T extends XrayResponseBase> T get(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest, contextPath);
        HttpGet httpGet = new HttpGet(url);
        // GET and DELETE copy only headers; no payload is attached.
        XrayClientHelper.updateRequestData(xrayRequest.getHeaders(), httpGet);
        xrayRequest.setRequest(httpGet);
        return execute(xrayRequest);
    }

    @Override
    public <T extends XrayResponseBase> T post(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest, contextPath);
        HttpPost httpPost = new HttpPost(url);
        XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPost);
        xrayRequest.setRequest(httpPost);
        return execute(xrayRequest);
    }

    /**
     * Calls <code>post</code> method and returns the response for it. Does not build models for the response. User is
     * responsible for closing the response.
     */
    @Override
    public CloseableHttpResponse postWithDirectResponse(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest, contextPath);
        HttpPost httpPost = new HttpPost(url);
        XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPost);
        // Skips setRequest and the status mapping, so an XrayLoginException or any other
        // IOException reaches the caller unchanged.
        return executeRequest(httpPost);
    }

    @Override
    public <T extends XrayResponseBase> T delete(XrayHttpRequest xrayRequest) throws IOException {
        String url = HttpUtils.getRequestUrl(xrayRequest, contextPath);
        HttpDelete httpDelete = new HttpDelete(url);
        XrayClientHelper.updateRequestData(xrayRequest.getHeaders(), httpDelete);
        xrayRequest.setRequest(httpDelete);
        return execute(xrayRequest);
    }

    /**
     * Execute a Xray http request according to the given request.
     *
     * @param xrayRequest the given request.
     * @param <T>         the Response expected model.
     * @return The Xray parsed response.
     * @throws IOException will be thrown in non xray related issues (not parse related)
     */
    <T extends XrayResponseBase> T execute(XrayHttpRequest xrayRequest) throws IOException {
        // The only exceptions turned into IOException here come from creating the response
        // instance by reflection.
        try {
            return executeInternal(xrayRequest);
        } catch (IllegalAccessException | InstantiationException e) {
            log.error("Failed executing request {} : {}", HttpUtils.getRequestUrl(xrayRequest, contextPath), e.getMessage());
            log.debug("", e);
            throw new IOException(e);
        }
    }

    /**
     * The response type needs a public no-argument constructor, since every branch below builds it
     * with newInstance.
     */
    private <T extends XrayResponseBase> T executeInternal(XrayHttpRequest xrayRequest)
            throws IllegalAccessException, InstantiationException {
        T response;
        // Try-with-resources closes the Apache response after the body is parsed, including on the
        // error paths.
        try (CloseableHttpResponse xrayResponse = executeRequest(xrayRequest.getHttpRequest())) {
            // A missing response or entity yields an empty-response status rather than a parse
            // attempt.
            if (xrayResponse == null || xrayResponse.getEntity() == null) {
                response = xrayRequest.<T>getResponseType().newInstance();
                response.setXrayEmptyResponseStatus();
            } else {
                response = getResponse(xrayResponse, xrayRequest.getResponseType());
            }
        } catch (XrayLoginException e) {
            // failed to login to Xray
            log.debug("", e);
            // The XrayLoginException catch must stay above the IOException catch, since it is a
            // subclass and Java rejects a catch that follows a broader one.
            log.error("Failed to execute request to {} : Failed to login to Xray --> {}", HttpUtils.getRequestUrl(xrayRequest, contextPath),e.getMessage());
            response = xrayRequest.<T>getResponseType().newInstance();
            response.setFailedToLoginToXrayStatus(e.getMessage());
        } catch (IOException e) {
            // handle request propagation failure to xray(xray offline, connection timeout, etc...) //
            // this will be the expected final result when it won't be able to create a response entity from "execute" successfully
            if (XrayVersionResponse.class.equals(xrayRequest.getResponseType())){
                // this scenario is that heartbeat requests version from xray while xray is offline.
                log.error("Failed to reach Xray server: {}", e.getMessage());
            } else {
                // Version requests get the shorter message above; any other type logs the full
                // request URL.
                log.error("Failed to propagate request to {} : {}", HttpUtils.getRequestUrl(xrayRequest, contextPath), e.getMessage());
            }
            log.debug("", e);
            response = xrayRequest.<T>getResponseType().newInstance();
            response.setXrayUnreachableStatus(e.getMessage());
        }
        return response;
    }

    /**
     * The default instance is created first so that error statuses have an object to go on, and
     * only a 200 replaces it with the parsed model.
     */
    private <T extends XrayResponseBase> T getResponse(CloseableHttpResponse xrayResponse, Class<T> responseType)
            throws IllegalAccessException, InstantiationException {
        T response = responseType.newInstance();
        // Despite its name, the stream holds the body for every status code, and it is closed when
        // the switch ends.
        try (InputStream response404Content = xrayResponse.getEntity().getContent()) {
            switch (xrayResponse.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    // If this mapping throws, the default instance from above is returned with a
                    // failed-to-parse status instead.
                    response = XrayJsonUtil.mapDataToModel(response404Content, responseType);
                    response.setSuccessStatus();
                    break;
                case HttpStatus.SC_FORBIDDEN:
                    // For example, a 403 carrying an X-Xray-License header sets the
                    // invalid-license status, while a 403 without it sets the permissions error.
                    if (containsXrayLicenseHeader(xrayResponse.getAllHeaders())) {
                        response.setXrayInvalidLicense();
                        break;
                    }
                    response.setXrayPermissionsError();
                    break;
                default: // Other status codes
                    // Any status other than 200 or 403 is read as an ErrorsModel body.
                    setErrorMessage(response404Content, response);
            }
        } catch (IOException e) {
            log.error("Failed to parse Xray response: {}", e.getMessage());
            log.debug("Failed to parse Xray response", e);
            response.setFailedToParseResponseStatus(e.getMessage());
        }
        return response;
    }

    private void setErrorMessage(InputStream response404Content, XrayResponseBase response) {
        try {
            // A body that does not match ErrorsModel records a failed-to-parse-error status
            // instead of the server's error text.
            ErrorsModel errorResponse = XrayJsonUtil.mapDataToModel(response404Content, ErrorsModel.class);
            response.setErrorStatus(errorResponse.getError());
        } catch (IOException e) {
            // unable to parse the Xray error model
            response.setFailedToParseErrorResponseStatus(e.getMessage());
        }
    }

    private static boolean containsXrayLicenseHeader(Header[] responseHeaders) {
        // Compares names with String.equals, so only the exact case of X-Xray-License matches.
        return Arrays.stream(responseHeaders).anyMatch(
                responseHeader -> "X-Xray-License".equals(responseHeader.getName()));
    }

    private CloseableHttpResponse executeRequest(HttpRequestBase request) throws IOException {
        log.debug("Executing {}", request.toString());
        // The returned response is owned by the caller, who must close it.
        return httpClient.execute(request);
    }

    @Override
    public void close() {
        // A failure to close is logged rather than thrown, so close() never propagates an
        // IOException.
        try {
            if (httpClient != null) {
                httpClient.close();
            }
        } catch (IOException e) {
            log.error("Failed to close Xray http client: {}", e.getMessage());
            log.debug("Failed to close Xray http client", e);
        }
    }
}
