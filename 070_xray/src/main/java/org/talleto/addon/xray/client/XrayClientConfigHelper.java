package org.talleto.addon.xray.client;

import java.io.File;

import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.xray.client.XrayClient;
import org.jalrenor.xray.client.XrayClientImpl;
import org.jalrenor.xray.client.http.auth.XrayTokenProvider;
import org.jalrenor.xray.client.models.config.XrayConfig;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.XrayDescriptor;

/**
 * Makes the Xray client from the server's Xray configuration and proxy, and hands it a changed configuration.
 */
public abstract class XrayClientConfigHelper {

    private XrayClientConfigHelper() {
    }

    /**
     * A client that logs into Xray with the configured user and password.
     */
    public static XrayClient createClient(XrayDescriptor xrayConfig, ProxyDescriptor proxy) {
        return new XrayClientImpl(toClientConfig(xrayConfig, proxy));
    }

    /**
     * A client that sends Xray the provider's access tokens.
     */
    public static XrayClient createClient(XrayDescriptor xrayConfig, ProxyDescriptor proxy,
            XrayTokenProvider tokenProvider) {
        return new XrayClientImpl(toClientConfig(xrayConfig, proxy), tokenProvider);
    }

    /**
     * Gives the running client the changed user, password and download switches; a null proxy keeps none.
     */
    public static void updateClientConfig(XrayClient xrayClient, XrayDescriptor xrayConfig, ProxyDescriptor proxy,
            boolean tokenAuthentication) {
        xrayClient.reloadConfig(toClientConfig(xrayConfig, proxy));
    }

    /**
     * The Xray URL, user and password, this server's id in Xray; downloads are blocked on an Xray error unless the
     * configuration allows them while Xray is unavailable; the supported types are kept under the home's data folder; the
     * repositories' policies are fetched again at most every xray.repositoriesPolicies.quietPeriodSecs.
     */
    static XrayConfig toClientConfig(XrayDescriptor xrayConfig, ProxyDescriptor proxy) {
        XrayConfig.Builder builder = new XrayConfig.Builder()
                .url(xrayConfig.getBaseUrl())
                .username(xrayConfig.getUser())
                .password(xrayConfig.getPassword())
                .artifactoryId(xrayConfig.getArtifactoryId())
                .blockOnError(!xrayConfig.isAllowDownloadsXrayUnavailable())
                .repositoriesPoliciesUpdateQuietPeriodSeconds(
                        ConstantValues.xrayRepositoriesPoliciesQuietPeriodSecs.getLong())
                .cacheFolder(new File(ArtifactoryHome.get().getDataDir(), "xray").getAbsolutePath());
        if (proxy != null) {
            ProxyConfig proxyConfig = new ProxyConfig();
            proxyConfig.setHost(proxy.getHost());
            proxyConfig.setPort(proxy.getPort());
            proxyConfig.setUsername(proxy.getUsername());
            proxyConfig.setPassword(proxy.getPassword());
            builder.proxy(proxyConfig);
        }
        return builder.build();
    }
}
