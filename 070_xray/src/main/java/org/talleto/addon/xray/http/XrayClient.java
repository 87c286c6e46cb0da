/*
 * Wraps one Apache HttpClient that lives as long as the bean and is closed when the context shuts
 * down. Each verb method builds its URL from the current Xray configuration and adds the caller's
 * headers. When a user is set, it also adds a Basic Authorization header, then returns the unread
 * response. The configuration is read again on every call, so a changed URL or user applies to the
 * next request.
 */
package org.talleto.addon.xray.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.repo.XrayDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Plain HTTP calls to Xray's REST API at the configured Xray URL, as the configured Xray user. The caller closes the
 * response.
 */
@Component
public class XrayClient {

    @Autowired
    private CentralConfigService configService;

    /**
     * One default client serves every request of this bean. close() releases it when the context
     * stops.
     */
    private final CloseableHttpClient httpClient = HttpClients.createDefault();

    public CloseableHttpResponse get(String endpoint, String suffix, Map<String, String> headers) throws IOException {
        return execute(new HttpGet(url(endpoint, suffix)), headers);
    }

    public CloseableHttpResponse post(String endpoint, String suffix, String body, Map<String, String> headers)
            throws IOException {
        HttpPost post = new HttpPost(url(endpoint, suffix));
        // The body string is encoded as UTF-8 bytes.
        post.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        return execute(post, headers);
    }

    public CloseableHttpResponse put(String endpoint, String suffix, String body, Map<String, String> headers)
            throws IOException {
        HttpPut put = new HttpPut(url(endpoint, suffix));
        put.setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        return execute(put, headers);
    }

    public CloseableHttpResponse delete(String endpoint, String suffix, Map<String, String> headers)
            throws IOException {
        return execute(new HttpDelete(url(endpoint, suffix)), headers);
    }

    /**
     * The Xray URL, then the endpoint, then the suffix (e.g. "api/v1/watches/" and a watch name).
     */
    private String url(String endpoint, String suffix) throws IOException {
        XrayDescriptor xrayConfig = configService.getDescriptor().getXrayConfig();
        // A missing Xray section and a blank URL both fail as IOException before any request is
        // made. Callers see the same exception type as for a network error.
        if (xrayConfig == null || StringUtils.isBlank(xrayConfig.getBaseUrl())) {
            throw new IOException("No Xray URL configured");
        }
        return StringUtils.removeEnd(xrayConfig.getBaseUrl(), "/") + "/" + endpoint + StringUtils.defaultString(suffix);
    }

    private CloseableHttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        if (headers != null) {
            // Caller headers are set first. If a user is configured, the Basic header below
            // replaces any Authorization header the caller passed.
            headers.forEach(request::setHeader);
        }
        XrayDescriptor xrayConfig = configService.getDescriptor().getXrayConfig();
        // There is no null check here because url() runs first while each verb builds its request,
        // and it has already thrown for a null Xray section.
        if (StringUtils.isNotBlank(xrayConfig.getUser())) {
            // A null password becomes empty: user "u" with no password is encoded as "u:".
            String credentials = xrayConfig.getUser() + ":" + StringUtils.defaultString(xrayConfig.getPassword());
            request.setHeader("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // The response is returned unread. The caller must close it to release the connection.
        return httpClient.execute(request);
    }

    @PreDestroy
    void close() throws IOException {
        httpClient.close();
    }
}
