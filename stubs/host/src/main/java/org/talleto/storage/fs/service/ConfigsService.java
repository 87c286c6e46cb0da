// Stand-in for the server core: named configuration blobs kept by the server.
package org.talleto.storage.fs.service;

import java.io.InputStream;

public interface ConfigsService {

    /**
     * The stored config, or null when there is none.
     */
    InputStream getStreamConfig(String name);

    void addOrUpdateConfig(String name, InputStream content, long length, long timestamp);
}
