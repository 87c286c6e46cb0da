// Stand-in for the server core: builds the HTTP clients the server uses for outgoing calls.
package org.talleto.util;

import java.security.Principal;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.AuthSchemes;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.jalrenor.client.http.model.ProxyConfig;
import org.jalrenor.client.util.KeyStoreProvider;
import org.talleto.descriptor.repo.ProxyDescriptor;

public class HttpClientConfigurator {

    private final HttpClientBuilder builder = HttpClientBuilder.create();
    private final RequestConfig.Builder config = RequestConfig.custom();
    private HttpHost defaultHost;
    private BasicCredentialsProvider credentials;
    private KeyStoreProvider keyStoreProvider;
    private boolean trustSelfSignCert;
    private boolean noHostVerification;

    /**
     * The name the client's connection pool is known under (the stand-in registers no JMX bean).
     */
    public HttpClientConfigurator registerMBean(String name) {
        return this;
    }

    /**
     * The host that requests without one go to.
     */
    public HttpClientConfigurator hostFromUrl(String url) {
        if (url != null) {
            java.net.URI uri = java.net.URI.create(url);
            defaultHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        }
        return this;
    }

    public HttpClientConfigurator disableGzipResponse() {
        builder.disableContentCompression();
        return this;
    }

    public HttpClientConfigurator maxTotalConnections(int max) {
        builder.setMaxConnTotal(max);
        return this;
    }

    public HttpClientConfigurator maxConnectionsPerRoute(int max) {
        builder.setMaxConnPerRoute(max);
        return this;
    }

    public HttpClientConfigurator connectionTimeout(int millis) {
        config.setConnectTimeout(millis);
        return this;
    }

    public HttpClientConfigurator socketTimeout(int millis) {
        config.setSocketTimeout(millis);
        return this;
    }

    public HttpClientConfigurator retry(int count, boolean requestSentRetryEnabled) {
        builder.setRetryHandler(new DefaultHttpRequestRetryHandler(count, requestSentRetryEnabled));
        return this;
    }

    public HttpClientConfigurator proxy(ProxyDescriptor proxy) {
        if (proxy != null) {
            builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
        }
        return this;
    }

    /**
     * Basic authentication with the user and password, sent with every request (none when the user is blank).
     */
    public HttpClientConfigurator authentication(String username, String password) {
        return authentication(username, password, false);
    }

    /**
     * As {@link #authentication(String, String)}; the credentials go to any host the client calls either way.
     */
    public HttpClientConfigurator authentication(String username, String password, boolean allowAnyHost) {
        if (username != null && !username.trim().isEmpty()) {
            credentials().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
            String basic = "Basic " + java.util.Base64.getEncoder().encodeToString(
                    (username + ":" + (password == null ? "" : password)).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            builder.addInterceptorFirst((org.apache.http.HttpRequestInterceptor) (request, context) -> {
                if (!request.containsHeader("Authorization")) {
                    request.addHeader("Authorization", basic);
                }
            });
        }
        return this;
    }

    /**
     * Token authentication with the remote repository (this core's clients use the user and password only).
     */
    public HttpClientConfigurator enableTokenAuthentication(boolean enable, String repoKey, Object tokenProvider) {
        return this;
    }

    /**
     * Whether a pooled connection is checked before it is reused.
     */
    @SuppressWarnings("deprecation")
    public HttpClientConfigurator staleCheckingEnabled(boolean enabled) {
        config.setStaleConnectionCheckEnabled(enabled);
        return this;
    }

    /**
     * The local address outgoing connections bind to (null: any).
     */
    public HttpClientConfigurator localAddress(String localAddress) {
        if (localAddress != null && !localAddress.trim().isEmpty()) {
            try {
                config.setLocalAddress(java.net.InetAddress.getByName(localAddress));
            } catch (java.net.UnknownHostException e) {
                throw new IllegalArgumentException("Unknown local address '" + localAddress + "'", e);
            }
        }
        return this;
    }

    /**
     * Whether the client keeps the cookies the servers set.
     */
    public HttpClientConfigurator enableCookieManagement(boolean enable) {
        if (!enable) {
            builder.disableCookieManagement();
        }
        return this;
    }

    /**
     * The host that requests without one go to (a host name, default port and scheme).
     */
    public HttpClientConfigurator host(String host) {
        if (host != null && !host.trim().isEmpty()) {
            defaultHost = new HttpHost(host);
        }
        return this;
    }

    /**
     * Through the proxy, with its credentials when a user name is set (NTLM when a domain is set too); null: no proxy.
     */
    public HttpClientConfigurator proxy(ProxyConfig proxy) {
        if (proxy != null) {
            builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
            if (proxy.getUsername() != null && !proxy.getUsername().isEmpty()) {
                credentials().setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()), proxy.getDomain() != null
                        ? new NTCredentials(proxy.getUsername(), proxy.getPassword(), null, proxy.getDomain())
                        : new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
            }
        }
        return this;
    }

    /**
     * Kerberos (SPNEGO) authentication, for requests run as a logged-in principal.
     */
    public HttpClientConfigurator useKerberos(boolean useKerberos) {
        if (useKerberos) {
            builder.setDefaultAuthSchemeRegistry(RegistryBuilder.<AuthSchemeProvider>create()
                    .register(AuthSchemes.SPNEGO, new SPNegoSchemeFactory(true)).build());
            // SPNEGO takes its credentials from the logged-in subject; the provider only has to answer something
            credentials().setCredentials(AuthScope.ANY, new Credentials() {
                @Override
                public Principal getUserPrincipal() {
                    return null;
                }

                @Override
                public String getPassword() {
                    return null;
                }
            });
        }
        return this;
    }

    /**
     * The key store of the client's certificates, also trusted as the servers' certificates.
     */
    public HttpClientConfigurator keyStoreProvider(KeyStoreProvider keyStoreProvider) {
        this.keyStoreProvider = keyStoreProvider;
        return this;
    }

    public HttpClientConfigurator trustSelfSignCert(boolean trustSelfSignCert) {
        this.trustSelfSignCert = trustSelfSignCert;
        return this;
    }

    public HttpClientConfigurator noHostVerification(boolean noHostVerification) {
        this.noHostVerification = noHostVerification;
        return this;
    }

    private BasicCredentialsProvider credentials() {
        if (credentials == null) {
            credentials = new BasicCredentialsProvider();
        }
        return credentials;
    }

    /**
     * @param useSystemProperties whether the JVM's proxy and TLS system properties apply too
     */
    public CloseableHttpClient build(boolean useSystemProperties) {
        if (useSystemProperties) {
            builder.useSystemProperties();
        }
        return build();
    }

    public CloseableHttpClient build() {
        if (credentials != null) {
            builder.setDefaultCredentialsProvider(credentials);
        }
        if (keyStoreProvider != null || trustSelfSignCert || noHostVerification) {
            try {
                SSLContextBuilder ssl = SSLContexts.custom();
                if (keyStoreProvider != null) {
                    ssl.loadKeyMaterial(keyStoreProvider.getKeyStore(), keyStoreProvider.getPassword());
                    ssl.loadTrustMaterial(keyStoreProvider.getKeyStore(), trustSelfSignCert ? new TrustSelfSignedStrategy() : null);
                } else if (trustSelfSignCert) {
                    ssl.loadTrustMaterial(new TrustSelfSignedStrategy());
                }
                SSLContext context = ssl.build();
                builder.setSSLSocketFactory(new SSLConnectionSocketFactory(context, noHostVerification
                        ? NoopHostnameVerifier.INSTANCE : SSLConnectionSocketFactory.getDefaultHostnameVerifier()));
            } catch (Exception e) {
                throw new IllegalStateException("Cannot set up TLS for the client: " + e.getMessage(), e);
            }
        }
        RequestConfig requestConfig = config.build();
        return new org.jalrenor.client.http.CloseableHttpClientDecorator(
                builder.setDefaultRequestConfig(requestConfig).build(), requestConfig, defaultHost);
    }
}
