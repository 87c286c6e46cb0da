// Stand-in for the server core: named configuration blobs kept by the server.
package org.talleto.storage.fs.service;

import java.io.InputStream;

public interface ConfigsService {

    /**
     * The stored config, or null when there is none.
     */
    InputStream getStreamConfig(String name);

    void addOrUpdateConfig(String name, InputStream content, long length, long timestamp);

    boolean hasConfig(String name);

    /**
     * Whether there was such a config.
     */
    boolean deleteConfig(String name);

    /**
     * The stored config as UTF-8 text, or null when there is none.
     */
    default String getConfig(String name) {
        try (InputStream in = getStreamConfig(name)) {
            return in == null ? null : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new org.talleto.storage.StorageException("Couldn't read config " + name + ": " + e.getMessage(), e);
        }
    }

    default void addConfig(String name, String content, long timestamp) {
        byte[] bytes = content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        addOrUpdateConfig(name, new java.io.ByteArrayInputStream(bytes), bytes.length, timestamp);
    }
}
