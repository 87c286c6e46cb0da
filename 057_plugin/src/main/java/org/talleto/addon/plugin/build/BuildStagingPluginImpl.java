package org.talleto.addon.plugin.build;

import groovy.lang.Closure;

import java.util.Map;

import org.talleto.build.staging.BuildStagingStrategy;

/**
 * A staging closure is called with the build name and the parameters and fills the strategy it runs on
 * (defaultModuleVersion, vcsConfig, promotionConfig).
 */
public class BuildStagingPluginImpl extends NamedClosures implements BuildStagingPlugin {

    @Override
    public BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params) {
        BuildStagingStrategy strategy = new BuildStagingStrategy();
        Closure closure = prepared(strategyName, strategy);
        if (closure == null) {
            return null;
        }
        closure.call(buildName, params);
        return strategy;
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
