// Stand-in for the server core: the user plugins add-on (plugin actions, executions, promotions, staging
// strategies, plugin scripts).
package org.talleto.addon.plugin;

import java.io.Reader;
import java.util.Map;

import org.talleto.addon.Addon;
import org.talleto.build.staging.BuildStagingStrategy;
import org.talleto.resource.ResourceStreamHandle;

public interface PluginsAddon extends Addon, org.talleto.api.config.ImportableExportable {

    ResponseCtx execute(String executionName, String method, Map params, ResourceStreamHandle body, boolean async);

    ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params);

    BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params);

    ResponseCtx deployPlugin(Reader pluginContent, String scriptName);

    ResponseCtx reloadPlugins(boolean force, boolean internal);

    ResponseCtx downloadPlugin(String pluginName);

    Object getPluginInfo(String pluginType);

    /**
     * Runs the user plugins' actions of the type with the context and arguments.
     */
    <C> void execPluginActions(Class<? extends PluginAction> type, C context, Object... args);

    /**
     * Runs the additive realms of the user plugins on the request's authenticated user.
     */
    void executeAdditiveRealmPlugins(org.talleto.request.Request request);

    /**
     * Each plugin script with its load status.
     */
    Map<String, String> getPluginsStatus();

    String getPluginsInfoSupportBundleDump();

    Map<String, Map<String, String>> getPluginsInfoSupportBundleDumpAsMap();
}
