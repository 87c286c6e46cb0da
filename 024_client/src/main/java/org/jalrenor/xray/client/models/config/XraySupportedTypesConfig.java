package org.jalrenor.xray.client.models.config;

/**
 * The folder where the supported types are mirrored for use while Xray is offline.
 */
public interface XraySupportedTypesConfig {

    String getCacheFolder();
}
