/*
 * Adds the absolute home path under the key talleto.home to the generic system information, but
 * only when an ArtifactoryHome is bound.
 */
package org.talleto.support.core.collectors.system;

import java.util.Map;

import org.talleto.common.ArtifactoryHome;
import org.jalrenor.support.common.core.collectors.system.info.SystemInfoCollector;

/**
 * The system information with the server's home.
 */
public class ArtifactorySystemInfoCollector extends SystemInfoCollector {

    @Override
    protected Map<String, String> getSystemInfo() {
        // The superclass map is changed in place with put, so it must be mutable.
        Map<String, String> info = super.getSystemInfo();
        if (ArtifactoryHome.isBound()) {
            info.put("talleto.home", ArtifactoryHome.get().getHomeDir().getAbsolutePath());
        }
        return info;
    }
}
