// Stand-in for the maker's support library: a collector that writes one kind of content into a bundle's folder.
package org.jalrenor.support.common.core.collectors;

import java.io.File;
import java.io.IOException;

import org.jalrenor.support.common.config.CollectConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ContentCollector<T extends CollectConfiguration> {
    private static final Logger log = LoggerFactory.getLogger(ContentCollector.class);

    /**
     * Writes the content into the folder when the configuration asks for it; false when it was not asked or failed.
     */
    public boolean collect(T configuration, File tmpDir) {
        if (configuration == null || !configuration.isEnabled()) {
            return false;
        }
        try {
            return doCollect(configuration, tmpDir);
        } catch (IOException | RuntimeException e) {
            log.error("Collecting {} failed: {}", getContentName(), e.toString());
            return false;
        }
    }

    protected abstract boolean doCollect(T configuration, File tmpDir) throws IOException;

    protected abstract String getContentName();
}
