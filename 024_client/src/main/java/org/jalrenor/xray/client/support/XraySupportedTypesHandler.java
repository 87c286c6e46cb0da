package org.jalrenor.xray.client.support;

import java.util.Set;

import org.jalrenor.xray.client.models.config.XraySupportedTypesConfig;

/**
 * The package types and file extensions that Xray supports, as Xray last told them.
 */
public interface XraySupportedTypesHandler {

    boolean isArtifactSupportedByXray(String repoType, String path);

    boolean isRepoTypeSupportedByXray(String repoType);

    /**
     * @param file true for the whole file names, false for the extensions
     * @throws IllegalArgumentException when Xray does not support the repository type
     */
    Set<String> getXraySupportedExtensionsPerRepoType(String repoType, boolean file) throws IllegalArgumentException;

    /**
     * Empties the cache and reloads it (from Xray when shouldReload, else from the cache file).
     */
    void reset(boolean shouldReload);

    void reloadConfig(XraySupportedTypesConfig config);

    boolean isEmpty(boolean printLog);

    /**
     * @return true if supported types were obtained
     */
    boolean reloadSupportedTypesCache(boolean isAlive);
}
