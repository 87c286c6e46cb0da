// Stand-in for the maker's HTTP client library: an HTTP client that keeps its default request settings and, for
// requests without a host, a default host.
package org.jalrenor.client.http;

import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

@SuppressWarnings("deprecation")
public class CloseableHttpClientDecorator extends CloseableHttpClient {

    private final CloseableHttpClient delegate;
    private final RequestConfig defaultRequestConfig;
    private final HttpHost defaultHost;
    private final HttpParams params = new org.apache.http.params.BasicHttpParams();

    public CloseableHttpClientDecorator(CloseableHttpClient delegate, RequestConfig defaultRequestConfig,
            HttpHost defaultHost) {
        this.delegate = delegate;
        this.defaultRequestConfig = defaultRequestConfig;
        this.defaultHost = defaultHost;
    }

    public RequestConfig getDefaultRequestConfig() {
        return defaultRequestConfig;
    }

    /**
     * Runs the request as the Kerberos principal, logged in from its keytab file (SPNEGO, for a client built with
     * Kerberos on).
     */
    public CloseableHttpResponse executeKerberos(String principal, String keyTabLocation, HttpRequestBase request)
            throws IOException {
        Map<String, String> options = new HashMap<>();
        options.put("useKeyTab", "true");
        options.put("keyTab", keyTabLocation);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        return executeAs(principal, options, null, request);
    }

    /**
     * Runs the request as the Kerberos principal, logged in with its password (SPNEGO, for a client built with
     * Kerberos on).
     */
    public CloseableHttpResponse executeKerberos(String principal, char[] password, HttpRequestBase request)
            throws IOException {
        Map<String, String> options = new HashMap<>();
        options.put("storeKey", "true");
        return executeAs(principal, options, password, request);
    }

    private CloseableHttpResponse executeAs(String principal, Map<String, String> options, char[] password,
            HttpRequestBase request) throws IOException {
        options.put("principal", principal);
        options.put("refreshKrb5Config", "true");
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[]{new AppConfigurationEntry(
                        "com.sun.security.auth.module.Krb5LoginModule",
                        AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        try {
            LoginContext login = new LoginContext("", new Subject(), callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof NameCallback) {
                        ((NameCallback) callback).setName(principal);
                    } else if (callback instanceof PasswordCallback) {
                        ((PasswordCallback) callback).setPassword(password);
                    }
                }
            }, configuration);
            login.login();
            try {
                return Subject.doAs(login.getSubject(),
                        (PrivilegedExceptionAction<CloseableHttpResponse>) () -> execute(request));
            } finally {
                login.logout();
            }
        } catch (LoginException e) {
            throw new IOException("Kerberos login of " + principal + " failed: " + e.getMessage(), e);
        } catch (PrivilegedActionException e) {
            Exception cause = e.getException();
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        return delegate.execute(target != null ? target : defaultHost, request, context);
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    /**
     * The client's own legacy parameters; a client built without them (as HttpClientBuilder builds) has a set of its
     * own here, which callers may read and fill (the built client takes its settings from its RequestConfig).
     */
    @Override
    public HttpParams getParams() {
        try {
            return delegate.getParams();
        } catch (UnsupportedOperationException e) {
            return params;
        }
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }
}
