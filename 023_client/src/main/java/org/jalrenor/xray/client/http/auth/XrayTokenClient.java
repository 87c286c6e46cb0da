/*
 * Obtains an Xray authentication token by posting the configured username and password as JSON to
 * the token endpoint, using its own pooled HTTP client. createToken builds the request and sends
 * it through post, which prefixes the path with the context path taken from the configured URL.
 * getTokenFromResponse then accepts only a 200 or 201 reply whose body holds a token. reloadConfig
 * replaces only the credentials. The client, timeouts, proxy and contextPath are fixed at
 * construction, so a changed URL or connection setting needs a new instance. close releases the
 * client.
 */
package org.jalrenor.xray.client.http.auth;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.jalrenor.xray.client.exception.XrayLoginException;
import org.jalrenor.xray.client.http.XrayHttpClientConfigurator;
import org.jalrenor.xray.client.http.XrayHttpRequest;
import org.jalrenor.xray.client.http.utils.HttpUtils;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.jalrenor.xray.client.models.token.XrayTokenRequest;
import org.jalrenor.xray.client.models.token.XrayTokenResponse;
import org.jalrenor.xray.client.utils.XrayClientHelper;
import org.jalrenor.xray.client.utils.XrayJsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XrayTokenClient implements XrayTokenProvider {
    private static final Logger log = LoggerFactory.getLogger(XrayTokenClient.class);
    private static final String USER_AGENT = "XrayJavaTokenClient/1.0.8";
    private final CloseableHttpClient httpClient;

    private String username;
    private String password;
    String contextPath;

    public XrayTokenClient(XrayConfig config) {
        username = config.getUserName();
        password = config.getPassword();
        log.debug("Xray Token Client being configured for url '{}' and user '{}'", config.getUrl(), username);

        String xrayConfigUrl = config.getUrl();

        // Retries are disabled, so a failed token request surfaces at once to createToken's
        // caller.
        httpClient = new XrayHttpClientConfigurator()
                .hostFromUrl(xrayConfigUrl)
                .maxTotalConnections(config.getMaxConnections())
                .connectionTimeout(config.getConnectionTimeout())
                .socketTimeout(config.getSocketTimeout())
                .connectionPoolTTL(30)
                .noRetry()
                .proxy(config.getProxyConfig())
                .userAgent(USER_AGENT)
                .build();

        this.contextPath = HttpUtils.getUrlContextPath(xrayConfigUrl);
    }

    @Override
    public String createToken() throws XrayLoginException {
        log.debug("Creating Xray token for user {}", username);
        // Try-with-resources closes the response after the token is read, which frees its
        // connection for reuse.
        try (CloseableHttpResponse response = post(buildTokenRequest())) {
            return getTokenFromResponse(response);
        } catch (IOException e) {
            String err = "Failed to request token from Xray: {}";
            log.error(err, e.getMessage());
            log.debug("", e);
            throw new XrayLoginException("Failed to request token from Xray: " + e.getMessage(), e);
        }
    }


    /**
     * The path is relative to Xray; post adds the context path, giving for example
     * "/xray/api/v1/auth/token".
     */
    private XrayHttpRequest buildTokenRequest() throws XrayLoginException {
        return new XrayHttpRequest.XrayRequestBuilder("/api/v1/auth/token").
                payload(getRequestJson()).
                addContentTypeHeader("application/json").
                build();
    }

    private String getRequestJson() throws XrayLoginException {
        try {
            XrayTokenRequest tokenRequest = new XrayTokenRequest();
            tokenRequest.setName(username);
            tokenRequest.setPassword(password);
            return XrayJsonUtil.jsonToString(tokenRequest);
        } catch (IOException e) {
            log.error("Failed to parse Xray token request: {}", e.getMessage());
            log.debug("Failed to parse Xray token request", e);
            throw new XrayLoginException("Failed to parse Xray token request ", e);
        }
    }

    private String getTokenFromResponse(final CloseableHttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        // Any other status, or a missing entity, falls through to the exception below, which
        // carries the status code and reason phrase.
        if (entity != null && (statusLine.getStatusCode() == 200 || statusLine.getStatusCode() == 201)) {
            try (InputStream responseBody = entity.getContent()) {
                XrayTokenResponse tokenResponse = XrayJsonUtil.mapDataToModel(responseBody, XrayTokenResponse.class);
                // Catches both an empty or unparseable body (a null model) and a JSON body without
                // a token field.
                if (tokenResponse == null || tokenResponse.getToken() == null) {
                    throw new XrayLoginException("Got empty response from Xray");
                }
                return tokenResponse.getToken();
            }
        }
        throw new XrayLoginException("Got invalid response from Xray: " + statusLine.getStatusCode() + " : " + statusLine.getReasonPhrase());
    }

    /**
     * The caller owns the returned response and must close it.
     */
    @Nonnull
    public CloseableHttpResponse post(XrayHttpRequest xrayRequest) throws IOException {
        HttpPost httpPost = new HttpPost(HttpUtils.getRequestUrl(xrayRequest, contextPath));
        XrayClientHelper.updateRequestData(xrayRequest.getPayload(), xrayRequest.getHeaders(), httpPost);
        log.debug("Executing  {}", httpPost);
        return httpClient.execute(httpPost);
    }

    @Override
    public void reloadConfig(XrayConfig config) {
        // Only the credentials are refreshed; the next createToken call uses them.
        username = config.getUserName();
        password = config.getPassword();
    }

    @Override
    public void close() {
        if (httpClient != null) {
            try {
                // A close failure is logged and not rethrown, so close never throws.
                httpClient.close();
            } catch (IOException e) {
                log.error("Failed to close Xray token client: ", e);
            }
        }
    }
}
