/*
 * Supplies Code Center API clients to the rest of the add-on and builds links into the Code Center
 * web UI. One connection is built lazily from the central config's Black Duck settings on the
 * first API request and cached until reload clears it. Each API getter passes the stored timeout
 * to that connection and then applies the connection's proxy settings to the returned client.
 * testConnection builds a separate, uncached connection from a given descriptor and checks it with
 * a one-row user search. The link builders read the server URI from the current config on every
 * call.
 */
package org.talleto.addon.blackduck.service.impl;

import com.blackducksoftware.sdk.codecenter.application.ApplicationApi;
import com.blackducksoftware.sdk.codecenter.attribute.AttributeApi;
import com.blackducksoftware.sdk.codecenter.client.util.CodeCenterServerProxyV6_7;
import com.blackducksoftware.sdk.codecenter.cola.ColaApi;
import com.blackducksoftware.sdk.codecenter.externalid.ExternalIdApi;
import com.blackducksoftware.sdk.codecenter.integration.IntegrationApi;
import com.blackducksoftware.sdk.codecenter.request.RequestApi;
import com.blackducksoftware.sdk.codecenter.user.UserApi;
import com.blackducksoftware.sdk.codecenter.user.data.UserPageFilter;
import com.blackducksoftware.sdk.codecenter.vulnerability.VulnerabilityApi;

import javax.annotation.Nullable;

import org.talleto.addon.blackduck.generic.ComponentProviderException;
import org.talleto.api.config.CentralConfigService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.external.BlackDuckSettingsDescriptor;
import org.talleto.descriptor.external.ExternalProvidersDescriptor;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.security.crypto.CryptoHelper;
import org.talleto.util.HttpUtils;
import org.talleto.util.PathUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BlackDuckConnectionProvider {

    static {
        //Set the log4j ancestor for CXF (Since it doesn't recognize slf4j)
        System.setProperty("org.apache.cxf.Logger", "org.apache.cxf.common.logging.Log4jLogger");
    }

    @Autowired
    private CentralConfigService centralConfigService;
    /**
     * Cached connection shared by all API getters; it stays null until the Black Duck settings
     * exist and the SDK constructor succeeds.
     */
    private CodeCenterServerProxyV6_7_0_Integration codeCenterConnection;
    /**
     * Written by both getCodeCenterConnection and testConnection, so a test with other settings
     * changes the timeout later getters pass to the cached connection.
     */
    private Long connectionTimeout;

    /**
     * Returns null when the config has no external providers or no Black Duck settings; the
     * getters then fail on the null and wrap that failure as "Could not get api".
     */
    @Nullable
    private CodeCenterServerProxyV6_7_0_Integration getCodeCenterConnection() throws ComponentProviderException {
        if (codeCenterConnection == null) {
            CentralConfigDescriptor centralConfigDescriptor = centralConfigService.getDescriptor();
            ExternalProvidersDescriptor external = centralConfigDescriptor.getExternalProvidersDescriptor();
            if (external != null) {
                BlackDuckSettingsDescriptor descriptor = external.getBlackDuckSettingsDescriptor();
                if (descriptor != null) {
                    String serverUri = descriptor.getServerUri();
                    String username = descriptor.getUsername();
                    // The stored password may be encrypted, so it is decrypted before it is handed
                    // to the SDK.
                    String password = CryptoHelper.decryptIfNeeded(descriptor.getPassword());
                    connectionTimeout = descriptor.getConnectionTimeoutMillis();
                    ProxyDescriptor proxy = descriptor.getProxy();
                    try {
                        codeCenterConnection = new CodeCenterServerProxyV6_7_0_Integration(serverUri, username,
                                password, connectionTimeout, proxy);
                    } catch (RuntimeException e) {
                        // The field was never assigned, so the next call rebuilds the connection
                        // from the config again.
                        throw new ComponentProviderException(
                                String.format("Could not create connection to Code Center %s'", serverUri), e);
                    }
                }
            }
        }
        return codeCenterConnection;
    }

    /**
     * Uses the given descriptor rather than the saved config, so unsaved settings can be checked;
     * the connection is discarded afterwards and the cache is not touched.
     */
    public void testConnection(BlackDuckSettingsDescriptor descriptor) throws Exception {
        String serverUri = descriptor.getServerUri();
        String username = descriptor.getUsername();
        String password = CryptoHelper.decryptIfNeeded(descriptor.getPassword());
        connectionTimeout = descriptor.getConnectionTimeoutMillis();
        ProxyDescriptor proxy = descriptor.getProxy();
        CodeCenterServerProxyV6_7 connection;
        try {
            connection = new CodeCenterServerProxyV6_7_0_Integration(serverUri, username, password, connectionTimeout,
                    proxy);
        } catch (RuntimeException e) {
            throw new ComponentProviderException(
                    String.format("Could not create connection to Code Center %s'", serverUri), e);
        }
        // Asks for rows 0 to 1 only, keeping the probe request small.
        UserPageFilter userPageFilter = new UserPageFilter();
        userPageFilter.setFirstRowIndex(0);
        userPageFilter.setLastRowIndex(1);
        UserApi userApi = connection.getUserApi();
        // The result is ignored; the test passes if the call returns and fails through whatever
        // exception the SDK or server raises.
        userApi.searchUsers("", userPageFilter);
    }

    /**
     * Reports 0 until a connection has been built or tested and the settings' timeout has been
     * stored.
     */
    public long getConnectionTimeout() {
        return connectionTimeout != null ? connectionTimeout : 0;
    }

    /**
     * The same pattern repeats in every API getter below: connect if needed, fetch the client with
     * the stored timeout, apply the proxy, and wrap any failure as ComponentProviderException.
     */
    public ColaApi getColaApi() throws ComponentProviderException {
        try {
            // getCodeCenterConnection is evaluated first, so codeCenterConnection is set before
            // configureProxy reads it.
            return configureProxy(getCodeCenterConnection().getColaApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    public VulnerabilityApi getVulnerabilityApi() throws ComponentProviderException {
        try {
            return configureProxy(getCodeCenterConnection().getVulnerabilityApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    public ExternalIdApi getExternalIdApi() throws ComponentProviderException {
        try {
            return configureProxy(getCodeCenterConnection().getExternalIdApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    public ApplicationApi getApplicationApi() throws ComponentProviderException {
        try {
            return configureProxy(getCodeCenterConnection().getApplicationApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    public UserApi getUserApi() throws ComponentProviderException {
        try {
            return configureProxy(getCodeCenterConnection().getUserApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    public RequestApi getRequestApi() throws ComponentProviderException {
        try {
            return configureProxy(getCodeCenterConnection().getRequestApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    public AttributeApi getAttributeApi() throws ComponentProviderException {
        try {
            return configureProxy(getCodeCenterConnection().getAttributeApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    public IntegrationApi getIntegrationApi() throws ComponentProviderException {
        try {
            return configureProxy(getCodeCenterConnection().getIntegrationApi(connectionTimeout));
        } catch (Exception e) {
            throw new ComponentProviderException("Could not get api", e);
        }
    }

    /**
     * Names and versions are joined into the URL unescaped, and the whole string is then passed
     * through HttpUtils.encodeQuery; a missing Black Duck setting ends in an exception from
     * getDescriptor.
     */
    public String buildApplicationLink(String appName, String appVersion) {
        return HttpUtils.encodeQuery(getCodeCenterLinkUri() + "CCRedirectPage?isAtTop=true"
                + "&CCRedirectPageName=Application"
                + "&CCApplicationName=" + appName
                + "&CCApplicationVersion=" + appVersion);
    }

    public String buildRequestLink(String appName, String appVersion, String componentName, String componentVersion) {
        return HttpUtils.encodeQuery(getCodeCenterLinkUri() + "CCRedirectPage?isAtTop=true"
                + "&CCRedirectPageName=Request"
                + "&CCApplicationName=" + appName
                + "&CCApplicationVersion=" + appVersion
                + "&CCComponentName=" + componentName
                + "&CCComponentVersion=" + componentVersion);
    }

    /**
     * Unlike the other link builders, this one returns an empty string instead of throwing when
     * the link cannot be built.
     */
    public String buildComponentLink(String componentName, String componentVersion) {
        try {
            return HttpUtils.encodeQuery(getCodeCenterLinkUri() + "CCRedirectPage?isAtTop=true"
                    + "&CCRedirectPageName=Component"
                    + "&CCComponentName=" + componentName
                    + "&CCComponentVersion=" + componentVersion);
        } catch (Exception e) {
            return "";
        }
    }

    public String buildLicenseLink(String licenseName) throws ComponentProviderException {
        return HttpUtils.encodeQuery(getCodeCenterLinkUri() + "CCViewLicensePage?licenseName=" + licenseName);
    }

    /**
     * Needs no config, so it is static; the vulnerability name is appended as given, without
     * encoding.
     */
    public static String buildVulnerabilityLink(String vulnerability) {
        return "http://web.nvd.nist.gov/view/vuln/detail?vulnId=" + vulnerability;
    }

    /**
     * Chains the getters without null checks, so callers get an exception when external providers
     * or Black Duck settings are absent.
     */
    private BlackDuckSettingsDescriptor getDescriptor() {
        return centralConfigService.getDescriptor().getExternalProvidersDescriptor().getBlackDuckSettingsDescriptor();
    }

    private String getCodeCenterLinkUri() {
        String uri = PathUtils.trimTrailingSlashes(getDescriptor().getServerUri());
        if (!uri.endsWith("codecenter")) {
            uri += "/codecenter";
        }
        uri += "/";
        return uri;
    }

    /**
     * Relies on codeCenterConnection already being set, so it is called only on clients the cached
     * connection has just returned; a null client is passed through unchanged.
     */
    private <T> T configureProxy(T api) {
        if (api != null) {
            codeCenterConnection.configureProxy(api);
        }
        return api;
    }

    /**
     * Drops the cached connection so that the next API request reads the config again, for example
     * after the Black Duck settings change.
     */
    public void reload() {
        codeCenterConnection = null;
    }
}
