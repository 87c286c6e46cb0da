/*
 * Builds an Apache HTTP client from push replication settings and passes its execute method to
 * RemoteRequestExecutor as the way requests are sent. The client uses the proxy, the host from the
 * URL, the username, the password (decrypted if needed), the timeouts and a JMX name. The client
 * is kept in a field so that close can release it.
 */
package org.talleto.addon.replication.core.push;

import java.io.IOException;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.core.context.RemoteRequestExecutor;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.util.HttpClientConfigurator;

public class PushReplicationRequestExecutor extends RemoteRequestExecutor {

    private final CloseableHttpClient client;

    public PushReplicationRequestExecutor(PushReplicationSettings settings) {
        // The socket timeout setting is used for both the connection timeout and the socket
        // timeout.
        this(new HttpClientConfigurator()
                .registerMBean(getJmxName(settings))
                .proxy(settings.getProxyDescriptor())
                .hostFromUrl(settings.getUrl())
                .authentication(settings.getUsername(),
                        CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), settings.getPassword()))
                .connectionTimeout(settings.getSocketTimeoutMillis())
                .socketTimeout(settings.getSocketTimeoutMillis())
                .build());
    }

    private PushReplicationRequestExecutor(CloseableHttpClient client) {
        super(client::execute);
        this.client = client;
    }

    /**
     * For repo key "libs-local" this gives "PushReplicationRequestExecutor-libs-local"; with no
     * repo path it gives "PushReplicationRequestExecutor-".
     */
    private static String getJmxName(PushReplicationSettings settings) {
        String jmxName;
        if (settings.getRepoPath() != null) {
            jmxName = settings.getRepoPath().getRepoKey();
        } else {
            jmxName = "";
        }
        jmxName = PushReplicationRequestExecutor.class.getSimpleName() + "-" + jmxName;
        return jmxName;
    }

    @Override
    public void close() throws IOException {
        // closeQuietly swallows the IOException, so this close does not throw it.
        IOUtils.closeQuietly(client);
    }
}
