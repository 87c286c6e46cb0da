// Stand-in for the server core: tells the other nodes of a cluster that a shared file changed; a single node has none to tell.
package org.talleto.common.config;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationManager.class);

    public void forceFileChanged(File file, String prefix, FileEventType eventType) {
        log.debug("Shared file {} changed: {}", file, eventType);
    }

    public void forceFileChanged(File file, String prefix, org.jalrenor.config.wrappers.FileEventType eventType) {
        log.debug("Shared file {} changed: {}", file, eventType);
    }
}
