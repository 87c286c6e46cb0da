/*
 * Extends the SDK's v6.5.0 server proxy with a lazily built client for the integration web service
 * and routes its calls through a configured HTTP proxy. getIntegrationApi creates the port once
 * from the server URL plus a fixed path, then reuses it and only adjusts its timeout.
 * instrumentService is overridden so that every service the base class instruments also gets the
 * proxy settings applied to its CXF conduit.
 */
package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.client.util.CodeCenterServerProxyV6_5_0;
import com.blackducksoftware.sdk.codecenter.integration.IntegrationApi;

import org.apache.commons.lang.StringUtils;
import org.apache.cxf.configuration.security.ProxyAuthorizationPolicy;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.security.crypto.CryptoHelper;

/**
 * Provides access to the Black Duck Code Center v6.5.0 integration web service, optionally through the configured
 * proxy.
 */
public class CodeCenterServerProxyV6_5_0_Integration extends CodeCenterServerProxyV6_5_0 {

    private static final String CODECENTER_INTEGRATION_BASE_URI = "/codecenter-integration";

    private static final String CODECENTER_INTEGRATION_VERSION = "/v6_5_0";

    /**
     * Resolves to /codecenter-integration/v6_5_0/integration, which is appended to serverUrl.
     */
    private static final String INTEGRATION_API_SERVICE_STUB = CODECENTER_INTEGRATION_BASE_URI + CODECENTER_INTEGRATION_VERSION + "/integration";

    /**
     * Cached port, created on the first getIntegrationApi call and shared by later ones.
     */
    private IntegrationApi integrationApi = null;

    /**
     * Null means a direct connection, and configureProxy then does nothing.
     */
    private ProxyDescriptor proxy = null;

    public CodeCenterServerProxyV6_5_0_Integration(String serverUrl, String username, String password, Long timeout, ProxyDescriptor pProxy) {
        super(serverUrl, username, password, timeout);
        this.proxy = pProxy;
    }

    public IntegrationApi getIntegrationApi() {
        return getIntegrationApi(defaultTimeout);
    }

    public IntegrationApi getIntegrationApi(Long timeout) {
        // On later calls, a non-null timeout that differs from the port's current one is applied;
        // a null timeout keeps the existing value.
        if (integrationApi == null) {
            integrationApi = getPortFromUrl(IntegrationApi.class, serverUrl + INTEGRATION_API_SERVICE_STUB);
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
    protected void instrumentService(Object service, String username, String password, Long timeout) {
        // Base instrumentation runs first, so the conduit is set up before the proxy policy is
        // layered on.
        super.instrumentService(service, username, password, timeout);
        configureProxy(service);
    }

    void configureProxy(Object service) {
        if (proxy != null) {
            String proxyServer = proxy.getHost();
            Integer proxyPort = proxy.getPort();
            String proxyUsername = proxy.getUsername();
            String proxyPassword = proxy.getPassword();

            HTTPConduit http = (HTTPConduit) ClientProxy.getClient(service).getConduit();
            HTTPClientPolicy httpClientPolicy = http.getClient();
            // A conduit without a client policy gets a fresh one, which setClient below attaches.
            if (httpClientPolicy == null) {
                httpClientPolicy = new HTTPClientPolicy();
            }
            // When the policy already names this proxy host nothing is changed, so repeated
            // instrumentation leaves the port and credentials as they were.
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
                    // The stored password may be encrypted; CryptoHelper decrypts it only when
                    // needed before it is handed to CXF.
                    proxyAuthorization.setPassword(CryptoHelper.decryptIfNeeded(proxyPassword));
                }
            }
        }
    }
}
