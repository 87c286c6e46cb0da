/*
 * Resolves the PyPI registry URL for a repository configuration. A null configuration falls back
 * to a default PypiConfiguration, and the URL has trailing slashes stripped and then whitespace
 * trimmed.
 */
package org.talleto.addon.pypi;

import javax.annotation.Nullable;

import org.talleto.descriptor.repo.PypiConfiguration;
import org.jalrenor.client.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PyPIUtils {
    private static final Logger log = LoggerFactory.getLogger(PyPIUtils.class);

    public static String getRegistryUrl(@Nullable PypiConfiguration pyPIConfig) {
        if (pyPIConfig == null) {
            log.debug("No PyPI configuration per repo, returns default");
            pyPIConfig = new PypiConfiguration();
        }
        return PathUtils.trimWhitespace(PathUtils.trimTrailingSlashes(pyPIConfig.getPyPIRegistryUrl()));
    }
}
