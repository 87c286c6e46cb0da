// Stand-in for the server core: its default (unlicensed) user plugins add-on: no plugins, so no action runs and none loads.
package org.talleto.addon.plugin;

import java.io.Reader;
import java.util.Map;

import org.springframework.stereotype.Component;
import org.talleto.build.staging.BuildStagingStrategy;
import org.talleto.resource.ResourceStreamHandle;

@Component
public class PluginsAddonDefault implements PluginsAddon {

    private static ResponseCtx notFound(String message) {
        ResponseCtx ctx = new ResponseCtx();
        ctx.setStatus(404);
        ctx.setMessage(message);
        return ctx;
    }

    @Override
    public ResponseCtx execute(String executionName, String method, Map params, ResourceStreamHandle body,
            boolean async) {
        return notFound("No execution plugin named '" + executionName + "'");
    }

    @Override
    public ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params) {
        return notFound("No promotion plugin named '" + promotionName + "'");
    }

    @Override
    public BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params) {
        return null;
    }

    @Override
    public ResponseCtx deployPlugin(Reader pluginContent, String scriptName) {
        ResponseCtx ctx = new ResponseCtx();
        ctx.setStatus(400);
        ctx.setMessage("User plugins are not supported");
        return ctx;
    }

    @Override
    public ResponseCtx reloadPlugins(boolean force, boolean internal) {
        ResponseCtx ctx = new ResponseCtx();
        ctx.setStatus(200);
        ctx.setMessage("No plugins to reload");
        return ctx;
    }

    @Override
    public ResponseCtx downloadPlugin(String pluginName) {
        return notFound("No plugin named '" + pluginName + "'");
    }

    @Override
    public Object getPluginInfo(String pluginType) {
        return java.util.Collections.emptyMap();
    }

    @Override
    public <C> void execPluginActions(Class<? extends PluginAction> type, C context, Object... args) {
    }

    @Override
    public void executeAdditiveRealmPlugins(org.talleto.request.Request request) {
    }

    @Override
    public Map<String, String> getPluginsStatus() {
        return java.util.Collections.emptyMap();
    }

    @Override
    public String getPluginsInfoSupportBundleDump() {
        return "";
    }

    @Override
    public Map<String, Map<String, String>> getPluginsInfoSupportBundleDumpAsMap() {
        return java.util.Collections.emptyMap();
    }

    @Override
    public void exportTo(org.talleto.sapi.common.ExportSettings settings) {
    }

    @Override
    public void importFrom(org.talleto.sapi.common.ImportSettings settings) {
    }
}
