/*
 * Sends replication HTTP requests through one pooled client, built once from a local replication's
 * settings with proxy, target host, credentials and timeouts taken from them. The client lives
 * until close is called, so the owner must close this executor to release the pool.
 */
package org.talleto.addon.replication.core.context;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.replication.LocalReplicationSettings;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.util.HttpClientConfigurator;

public class LocalReplicationRequestExecutor implements ReplicationContext.RemoteRequestExecutor {

    private final CloseableHttpClient client;

    public LocalReplicationRequestExecutor(LocalReplicationSettings settings) {
        // The stored password is decrypted only if needed, and the single socket timeout setting
        // serves as both the connect and the read timeout.
        client = new HttpClientConfigurator()
                .registerMBean(getJmxName(settings))
                .proxy(settings.getProxyDescriptor())
                .hostFromUrl(settings.getUrl())
                .authentication(settings.getUsername(),
                        CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), settings.getPassword()))
                .connectionTimeout(settings.getSocketTimeoutMillis())
                .socketTimeout(settings.getSocketTimeoutMillis())
                .build();
    }

    /**
     * Gives the client's JMX name: repo key libs-local yields
     * LocalReplicationRequestExecutor-libs-local, and a null repo path leaves a trailing dash.
     */
    private String getJmxName(LocalReplicationSettings settings) {
        String jmxName = "";
        if (settings.getRepoPath() != null) {
            jmxName = settings.getRepoPath().getRepoKey();
        }
        jmxName = LocalReplicationRequestExecutor.class.getSimpleName() + "-" + jmxName;
        return jmxName;
    }

    @Override
    public CloseableHttpResponse execute(HttpRequestBase method) throws IOException {
        // The caller must close the returned response so its connection goes back to the pool.
        return client.execute(method);
    }

    /**
     * Closes the client, and with it its connection pool.
     */
    public void close() throws IOException {
        client.close();
    }
}
