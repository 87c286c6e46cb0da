/*
 * Exposes user Groovy plugins to the rest of the server, mostly by passing calls straight to a
 * shared GroovyRunner, which owns the plugins directory and the loaded scripts. The methods with
 * their own logic manage plugin files and reloads. Deploying writes a script into the plugins
 * directory, signals a file change, asks the HA addon to propagate, and then reloads scripts
 * locally. Reloading turns the per-script results into one ResponseCtx and then propagates it to
 * other nodes. Deploy and reload are synchronized on this instance, so they never overlap. Import
 * copies an exported plugins folder in, and export does nothing.
 */
package org.talleto.addon.plugin;

import com.google.common.collect.Maps;

import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;
import org.talleto.addon.Addon;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.ha.HaCommonAddon;
import org.talleto.addon.plugin.realms.PluggableAuthenticationProvider;
import org.talleto.api.context.ContextHelper;
import org.talleto.build.staging.BuildStagingStrategy;
import org.talleto.common.ArtifactoryHome;
import org.talleto.request.Request;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.RealmAwareAuthenticationManager;
import org.jalrenor.config.wrappers.FileEventType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PluginsAddonImpl implements PluginsAddon, Addon {
    private static final Logger log = LoggerFactory.getLogger(PluginsAddonImpl.class);

    /**
     * Shared runner that holds the loaded scripts and the plugins directory; every plugin lookup,
     * execution and reload in this class goes through it.
     */
    private final GroovyRunner groovyRunner;
    /**
     * Used only to find the additive realm providers in executeAdditiveRealmPlugins.
     */
    private final RealmAwareAuthenticationManager authenticationManager;
    /**
     * Used to fetch the HA addon each time a plugin change has to be propagated.
     */
    private final AddonsManager addonsManager;

    @Autowired
    public PluginsAddonImpl(GroovyRunner groovyRunner, RealmAwareAuthenticationManager authenticationManager,
            AddonsManager addonsManager) {
        this.groovyRunner = groovyRunner;
        this.addonsManager = addonsManager;
        this.authenticationManager = authenticationManager;
    }

    public <C> void execPluginActions(Class<? extends PluginAction> type, C context, Object... args) {
        groovyRunner.execPluginActions(type, context, args);
    }

    public ResponseCtx execute(String executionName, String method, Map params, @Nullable ResourceStreamHandle body,
            boolean async) {

        return groovyRunner.execute(executionName, method, params, body, async);
    }

    @Override
    public BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params) {
        return groovyRunner.getStagingStrategy(strategyName, buildName, params);
    }

    @Override
    public ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params) {
        return groovyRunner.promote(promotionName, buildName, buildNumber, params);
    }

    /**
     * Writes the script, overwriting any file of the same name, then reloads without waiting and
     * returns the result stored under the normalised name. I/O failures and script load errors
     * become a 500 carrying the exception message. For scriptName "audit" the file written is
     * audit.groovy, and the response is the reload map's value for the key audit.groovy.
     */
    public synchronized ResponseCtx deployPlugin(Reader pluginContent, String scriptName) {
        ResponseCtx responseCtx = new ResponseCtx();
        // don't allow writing outside the plugins directory
        if (scriptName.contains("..")) {
            responseCtx.setStatus(HttpStatus.SC_FORBIDDEN);
            return responseCtx;
        }
        try {
            // check the file name extension, don't allow other types than .groovy
            scriptName = scriptName.endsWith(".groovy") ? scriptName : scriptName + ".groovy";

            // The normalised name is also the key used to pick this script's result out of the
            // reload map below.
            File pluginFile = new File(groovyRunner.getPluginsDir(), scriptName);

            // Checked before writing, since after the write the file always exists; it decides
            // whether the change is reported as a modify or a create event.
            boolean exists = pluginFile.exists();
            // try-with-resources closes the writer even if the copy fails; the Reader passed in is
            // not closed here.
            try (FileWriter fileWriter = new FileWriter(pluginFile)) {
                IOUtils.copy(pluginContent, fileWriter);
            }

            // Failures here are logged and swallowed, so the deploy still goes on to the local
            // reload; the full stack trace appears only at debug level.
            try {
                ContextHelper.get().getConfigurationManager().forceFileChanged(pluginFile, "artifactory.plugin.",
                        (exists) ? FileEventType.MODIFY : FileEventType.CREATE);
                HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);
                haCommonAddon.propagatePluginReload();
            } catch (Exception e) {
                log.debug("Failed to propagate plugin change", e);
                log.warn("Failed to propagate plugin change");
            }

            // false means reloadScripts is not asked to wait; the map's value for this script is
            // returned as is, which is null if the map has no such key.
            Map<String, ResponseCtx> responses = groovyRunner.reloadScripts(false);
            return responses.get(scriptName);

        } catch (IOException e) {
            log.error("Failed to save deployed plugin " + scriptName, e);
            responseCtx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            responseCtx.setMessage(e.getMessage());
        } catch (ResourceException | ScriptException e) {
            log.error("Failed to load deployed plugin " + scriptName, e);
            responseCtx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            responseCtx.setMessage(e.getMessage());
        }
        return responseCtx;
    }

    @Override
    public synchronized ResponseCtx reloadPlugins(boolean wait, boolean internal) {
        log.info("Reloading plugins");
        ResponseCtx responseCtx = new ResponseCtx();
        try {

            Map<String, ResponseCtx> responses = groovyRunner.reloadScripts(wait);
            buildReloadPluginsResponse(responseCtx, responses);
            propagateIfNeeded(responseCtx, internal);
        } catch (ResourceException | ScriptException e) {
            log.error("Failed to reload plugins", e);
            responseCtx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            responseCtx.setMessage(e.getMessage());
        }
        return responseCtx;
    }

    /**
     * A non-200 summary (400, 404 or 500) is never sent on. A failed propagation downgrades an
     * otherwise successful reload to 500, even though the local reload has already happened.
     */
    private void propagateIfNeeded(ResponseCtx responseCtx, boolean internal) {
        // propagate only if this is the original REST request and only if the reload was successful
        if (responseCtx.getStatus() == HttpStatus.SC_OK) {
            if (!internal) {
                boolean propagatedSuccessfully = propagatePluginReload();
                if (!propagatedSuccessfully) {
                    responseCtx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    responseCtx.setMessage("Failed to propagate plugin reload to other HA nodes");
                }
            }
        }
    }

    // return false if the propagation failed
    boolean propagatePluginReload() {
        try {
            // Any exception, including one from looking up the addon itself, is caught and turned
            // into false; the stack trace is logged only at debug level.
            HaCommonAddon haCommonAddon = addonsManager.addonByType(HaCommonAddon.class);
            log.debug("Starting plugin reload propagation");
            haCommonAddon.propagatePluginReload();
            log.debug("Completed plugin reload propagation");
        } catch (Exception e) {
            log.debug("Failed to propagate plugin reload", e);
            log.warn("Failed to propagate plugin reload");
            return false;
        }
        return true;
    }

    /**
     * Chooses the response from the shape of the reload result. A non-empty map is summarised per
     * script, and an empty map means only libraries were reloaded. Null means nothing changed: 200
     * if user plugins exist, 404 otherwise.
     */
    private void buildReloadPluginsResponse(ResponseCtx responseCtx, Map<String, ResponseCtx> responses) {
        if (responses != null && !responses.isEmpty()) {
            boolean foundError = false;
            StringBuilder successfulLine = new StringBuilder();
            StringBuilder failedLine = new StringBuilder();
            for (Map.Entry<String, ResponseCtx> entry : responses.entrySet()) {
                boolean failed;
                ResponseCtx pluginResult = entry.getValue();
                // Any status other than 200 counts as a failure for that script.
                failed = pluginResult.getStatus() != HttpStatus.SC_OK;
                if (failed) {
                    foundError = true;
                    // Names are joined with ", " in the map's iteration order, and the first
                    // successful name gets a leading space instead of nothing. For results a=200,
                    // b=500, c=200, the names a and c go to the success list, b goes to the
                    // failure list, and the overall status becomes 400.
                    failedLine.append((failedLine.length() > 0) ? ", " : "").append(entry.getKey());
                } else {
                    successfulLine.append((successfulLine.length() > 0) ? ", " : " ").append(entry.getKey());
                }
            }

            // if one of the plugins failed to load/execute, we return a bad request error code
            responseCtx.setStatus(foundError ? HttpStatus.SC_BAD_REQUEST : HttpStatus.SC_OK);
            String message = "Successfully loaded: " + successfulLine.toString();
            // The failure line is added only if at least one script failed, so an all-success
            // reload has a one-line message.
            if (failedLine.length() > 0) {
                message += "\nFailed loading: " + failedLine.toString();
            }

            responseCtx.setMessage(message);
        } else if (responses != null) {
            responseCtx.setStatus(HttpStatus.SC_OK);
            responseCtx.setMessage("Reloaded libs.");
        } else if (groovyRunner.hasUserPlugins()) {
            responseCtx.setStatus(HttpStatus.SC_OK);
            responseCtx.setMessage("Nothing to reload. All plugins are up to date.");
        } else {
            responseCtx.setStatus(HttpStatus.SC_NOT_FOUND);
            responseCtx.setMessage("No plugins found to reload");
        }
    }

    @Override
    public Map<String, List<PluginInfo>> getPluginInfo(@Nullable String pluginType) {
        return groovyRunner.getPluginInfo(pluginType);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public void exportTo(ExportSettings settings) {
        // Nothing to export
    }

    @Override
    public void importFrom(ImportSettings settings) {
        // Looks for etc/plugins under the import base directory and does nothing if it is absent.
        // Files are copied over the live plugins directory without keeping file dates, and a copy
        // failure is recorded on the status holder instead of being thrown.
        File importPluginsDir = new File(settings.getBaseDir(), "etc/plugins");
        if (importPluginsDir.exists()) {
            try {
                FileUtils.copyDirectory(importPluginsDir, ArtifactoryHome.get().getPluginsDir(), false);
            } catch (IOException e) {
                settings.getStatusHolder().error("Failed to import plugins directory", e, log);
            }
        }
    }

    @Override
    public void executeAdditiveRealmPlugins(Request request) {
        // Only providers that are PluggableAuthenticationProvider instances and report themselves
        // as additive are run, each against the same request.
        authenticationManager.getProviders().stream()
                .filter(provider -> provider instanceof PluggableAuthenticationProvider)
                .map(provider -> (PluggableAuthenticationProvider) provider)
                .filter(PluggableAuthenticationProvider::isAdditive)
                .forEach(pluggableAuthenticationProvider -> pluggableAuthenticationProvider.
                    authenticateAdditive(request));
    }

    @Override
    public Map<String, String> getPluginsStatus() {
        Map<String, String> pluginsStatus = Maps.newHashMap();
        // Without user plugins an empty map is returned rather than the runner's status map.
        if (groovyRunner.hasUserPlugins()) {
            // return the status of each plugin
            return groovyRunner.getPluginsStatus();
        }

        return pluginsStatus;
    }

    @Override
    public String getPluginsInfoSupportBundleDump() {
        return groovyRunner.getPluginsInfoLogDump(true);
    }

    @Nonnull
    @Override
    public Map<String, Map<String, String>> getPluginsInfoSupportBundleDumpAsMap() {
        return groovyRunner.getPluginsInfoLogDumpAsMap();
    }

    /**
     * Opens the named script for streaming. A name with two dots in a row gives 403 and a missing
     * file gives 404; otherwise the status is left at the ResponseCtx default. The open stream is
     * handed to the response and is not closed here.
     */
    public ResponseCtx downloadPlugin(String pluginName) {
        ResponseCtx responseCtx = new ResponseCtx();
        if(pluginName.contains("..")) {
            responseCtx.setStatus(HttpStatus.SC_FORBIDDEN);
        } else {
            try {
                // plugin name could come with the extension appended
                String pluginFileName = pluginName.endsWith(".groovy") ? pluginName : pluginName + ".groovy";
                File pluginFile = new File(groovyRunner.getPluginsDir(), pluginFileName);
                // If the file disappears between this check and the open, FileInputStream throws
                // FileNotFoundException, an IOException, which the catch below turns into 500.
                if (pluginFile.exists()) {
                    responseCtx.setInputStream(new FileInputStream(pluginFile));
                } else {
                    responseCtx.setStatus(HttpStatus.SC_NOT_FOUND);
                }
            } catch (IOException e) {
                log.error("Failed to download plugin " + pluginName, e);
                responseCtx.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                responseCtx.setMessage(e.getMessage());
            }
        }
        return responseCtx;
    }

}
