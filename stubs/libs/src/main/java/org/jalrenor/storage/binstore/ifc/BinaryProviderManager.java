// Stand-in for the maker's binary-store library: what the providers of a chain (and the binary-store servlet) ask of the binary store that built them.
package org.jalrenor.storage.binstore.ifc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.jalrenor.access.client.AccessAdminClient;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.binstore.providers.base.BinaryProviderBase;

public interface BinaryProviderManager {

    /**
     * The top of the chain.
     */
    BinaryProviderBase getFirstBinaryProvider();

    /**
     * An incoming binary whose checksums are computed as it is read.
     */
    BinaryStream createBinaryStream(InputStream in, Map<String, String> headers);

    BinaryStream createBinaryStream(InputStream in);

    BinaryElement createBinaryElement(String sha1, String sha2, String md5, long length);

    /**
     * Writes the binaries the chain holds (BinaryElement objects, Java serialisation) to the stream.
     */
    void writeFileListToStream(String subDir, Map<String, String> headers, OutputStream out) throws IOException;

    /**
     * Throws when the chain cannot work (a provider inactive).
     */
    void ping();

    BinaryStoreContext getBinaryStoreContext();

    void registerContextListener(ContextListener listener);

    void registerClusterChangedListener(ClusterChangesListener listener);

    /**
     * A provider reports that it failed (it went inactive).
     */
    void notifyError(String providerId, String providerType);

    void notifyError(String providerId, String providerType, Exception e);

    /**
     * A provider reports that it holds more copies than it needs (sharding): optimize when convenient.
     */
    void needOptimization();

    String getAccessServiceId();

    AccessClient getAccessClient();

    AccessAdminClient getAccessAdminClient();
}
