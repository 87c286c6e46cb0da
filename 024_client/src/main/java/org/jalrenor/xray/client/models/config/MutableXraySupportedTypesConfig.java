package org.jalrenor.xray.client.models.config;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * No cache folder by default: the supported types are then neither saved nor loaded from a file.
 */
@ToString
@EqualsAndHashCode
public class MutableXraySupportedTypesConfig implements XraySupportedTypesConfig {

    private String cacheFolder;

    @Override
    public String getCacheFolder() {
        return cacheFolder;
    }

    public void setCacheFolder(String cacheFolder) {
        this.cacheFolder = cacheFolder;
    }
}
