/*
 * Extends the SDK's 6.7 server proxy with an Integration API port at serverUrl plus
 * "/codecenter-integration/v6_7_0/integration", and optionally routes instrumented services
 * through an HTTP proxy. The port is created and instrumented on first use and then cached; later
 * calls only adjust its timeout. The instrumentService override runs the base setup first and then
 * applies the proxy settings, so they are added on top of what the base class configures.
 */
package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.client.util.CodeCenterServerProxyV6_7;
import com.blackducksoftware.sdk.codecenter.integration.IntegrationApi;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.security.crypto.CryptoHelper;

/**
 * Adds URL paths for the Integration API.
 */
public class CodeCenterServerProxyV6_7_0_Integration extends CodeCenterServerProxyV6_7 {

    // Note: overall URL pattern is "https://host:port/codecenter-integration/version/service
    private static final String CODECENTER_INTEGRATION_BASE_URI = "/codecenter-integration";
    private static final String CODECENTER_INTEGRATION_VERSION = "/v6_7_0";
    private static final String INTEGRATION_API_SERVICE_STUB = CODECENTER_INTEGRATION_BASE_URI
            + CODECENTER_INTEGRATION_VERSION + "/integration";

    /**
     * Cached port; null until the first getIntegrationApi call.
     */
    private IntegrationApi integrationApi = null;

    /**
     * Null means services connect without an HTTP proxy.
     */
    private ProxyDescriptor proxy = null;

    public CodeCenterServerProxyV6_7_0_Integration(final String serverUrl, final String userName,
            final String password, final Long serverDefaultTimeout, final ProxyDescriptor proxy) {
        super(serverUrl, userName, password, serverDefaultTimeout);
        this.proxy = proxy;
    }

    public IntegrationApi getIntegrationApi() {
        // Uses the superclass default timeout.
        return getIntegrationApi(defaultTimeout);
    }

    public IntegrationApi getIntegrationApi(Long timeout) {
        // The first call builds and instruments the port with the given timeout. Later calls
        // change the timeout only when a non-null value differs from the port's current one, so
        // passing null keeps the existing timeout.
        if (integrationApi == null) {
            String wsdlLocation = serverUrl + INTEGRATION_API_SERVICE_STUB;
            integrationApi = getPortFromUrl(IntegrationApi.class, wsdlLocation);
            instrumentService(integrationApi, getUserName(), getPassword(), timeout);
        } else {
            Long serviceTimeout = getTimeout(integrationApi);
            if (timeout != null && !timeout.equals(serviceTimeout)) {
                setTimeout(integrationApi, timeout);
            }
        }
        return integrationApi;
    }

    @Override
    protected void instrumentService(final Object service, final String userName, final String password,
            final Long timeout) {
        super.instrumentService(service, userName, password, timeout);
        configureProxy(service);
    }

    void configureProxy(Object service) {
        // Does nothing without a proxy descriptor. The existing CXF client policy is reused when
        // present, and a new one is created otherwise.
        if (proxy != null) {
            String proxyServer = proxy.getHost();
            Integer proxyPort = proxy.getPort();
            String proxyUsername = proxy.getUsername();
            String proxyPassword = proxy.getPassword();
            HTTPConduit http = (HTTPConduit) ClientProxy.getClient(service).getConduit();
            HTTPClientPolicy httpClientPolicy = http.getClient();
            if (httpClientPolicy == null) {
                httpClientPolicy = new HTTPClientPolicy();
            }
            // All changes are skipped when the conduit already uses this proxy host. Port,
            // username and password are applied only when set, and the password goes through
            // decryptIfNeeded, so it may be stored encrypted or plain.
            if (!proxyServer.equals(httpClientPolicy.getProxyServer())) {
                httpClientPolicy.setProxyServer(proxyServer);
                if (proxyPort != null) {
                    httpClientPolicy.setProxyServerPort(proxyPort);
                }
                http.setClient(httpClientPolicy);
                ProxyAuthorizationPolicy proxyAuthorization = http.getProxyAuthorization();
                if (StringUtils.isNotBlank(proxyUsername)) {
                    proxyAuthorization.setUserName(proxyUsername);
                }
                if (StringUtils.isNotBlank(proxyPassword)) {
                    proxyAuthorization.setPassword(CryptoHelper.decryptIfNeeded(proxyPassword));
                }
            }
        }
    }
}
