/*
 * Staging blocks of plugin scripts; getStagingStrategy builds a named strategy for a build and its
 * parameters.
 */
package org.talleto.addon.plugin.build;

import java.util.Map;

import org.talleto.addon.plugin.InfoEnabledPlugin;
import org.talleto.build.staging.BuildStagingStrategy;

public interface BuildStagingPlugin extends InfoEnabledPlugin {
    String TYPE = "staging";

    BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params);
}
