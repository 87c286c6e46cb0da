package org.talleto.addon.sso.auth.crowd;

import com.atlassian.crowd.service.client.ClientPropertiesImpl;

import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.security.sso.CrowdSettings;

/**
 * Factory class for creating {@link ClientPropertiesImpl} for the Crowd client.
 */
public abstract class CrowdClientPropertiesFactory {

    /**
     * The private constructor together with the abstract modifier means this class is used only
     * through its static methods.
     */
    private CrowdClientPropertiesFactory() {
    }


    /**
     * Builds the Crowd client properties from the settings. When integration is disabled the
     * property set stays empty, so the client gets no server URL, name or password.
     */
    public static ClientPropertiesImpl create(ProxyDescriptor proxyDescriptor, CrowdSettings settings) {
        // Return empty properties if enable integration is not set
        Properties properties = new Properties();
        if (settings.isEnableIntegration()) {
            properties.setProperty("crowd.server.url", settings.getServerUrl());

            String applicationName = settings.getApplicationName();
            if (StringUtils.isNotBlank(applicationName)) {
                properties.setProperty("application.name", applicationName);
            }

            // The stored password may be encrypted, so it is decrypted before use. A blank result
            // is left out rather than set as an empty value.
            String password = CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), settings.getPassword());
            if (StringUtils.isNotBlank(password)) {
                properties.setProperty("application.password", password);
            }

            long sessionValidationInterval = settings.getSessionValidationInterval();
            if (sessionValidationInterval > 0) {
                properties.setProperty("session.validationinterval",
                        Long.toString(sessionValidationInterval));
            }

            // Proxy keys are added only when the default proxy is opted into. A null proxy
            // descriptor adds nothing even then.
            if (settings.isUseDefaultProxy()) {
                setClientPropertiesWithProxySettings(proxyDescriptor, properties);
            }

            // create session attribute names unique to the Artifactory Crowd integration
            properties.setProperty("session.isauthenticated",
                    "artifactory.crowd.session.isAuthenticated");
            properties.setProperty("session.tokenkey",
                    "artifactory.crowd.session.tokenKey");
            properties.setProperty("session.lastvalidation",
                    "artifactory.crowd.session.lastValidation");

            // customize cookie related settings, setting a cookie domain that is not used (SHOULD.NOT.BE.USED)
            // since only the cookie named "crowd.token_key" should be used
            properties.setProperty("cookie.tokenkey", "crowd.token_key");
            properties.setProperty("cookie.domain", "SHOULD.NOT.BE.USED");
        }

        // Reached in both branches, so a disabled integration still produces a properties object,
        // just without entries.
        return ClientPropertiesImpl.newInstanceFromProperties(properties);
    }

    /**
     * Adds the known proxy settings of the default proxy to the client properties, so that outgoing HTTP requests
     * of the Crowd client use them.
     *
     * @param defaultProxy             The default proxy descriptor.
     * @param configurationProperties  The client properties to add the proxy settings to.
     */
    private static void setClientPropertiesWithProxySettings(
            ProxyDescriptor defaultProxy, Properties configurationProperties) {
        // Without a proxy descriptor no proxy keys are set at all.
        if (defaultProxy != null) {
            configurationProperties.setProperty("http.proxy.host", defaultProxy.getHost());
            // Properties values are strings, so the port is written in decimal, e.g. 8080 becomes
            // "8080".
            configurationProperties.setProperty("http.proxy.port",
                    Integer.toString(defaultProxy.getPort()));

            String username = defaultProxy.getUsername();
            if (StringUtils.isNotBlank(username)) {
                configurationProperties.setProperty("http.proxy.username", username);
            }

            // Blank usernames and passwords are omitted. The password is decrypted only once it is
            // known to be non-blank.
            String password = defaultProxy.getPassword();
            if (StringUtils.isNotBlank(password)) {
                configurationProperties.setProperty("http.proxy.password",
                        CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), password));
            }
        }
    }
}
