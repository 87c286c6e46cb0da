// Stand-in for the server core: the user plugins add-on (plugin actions, executions, promotions, staging
// strategies, plugin scripts).
package org.talleto.addon.plugin;

import java.io.Reader;
import java.util.Map;

import org.talleto.addon.Addon;
import org.talleto.build.staging.BuildStagingStrategy;
import org.talleto.resource.ResourceStreamHandle;

public interface PluginsAddon extends Addon {

    /**
     * Runs the user plugins' actions of the type with the context and arguments.
     */
    void execPluginActions(Class<?> actionType, Object context, Object... args);

    ResponseCtx execute(String executionName, String method, Map params, ResourceStreamHandle body, boolean async);

    ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params);

    BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params);

    ResponseCtx deployPlugin(Reader pluginContent, String scriptName);

    ResponseCtx reloadPlugins(boolean force, boolean internal);

    ResponseCtx downloadPlugin(String pluginName);

    Object getPluginInfo(String pluginType);
}
