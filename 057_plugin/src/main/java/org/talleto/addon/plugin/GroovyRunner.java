/*
 * Loads each .groovy file of the plugins folder into its own ScriptDelegate and routes server
 * calls to them. reloadScripts compares each file's modification time with the one recorded at its
 * last load, unloads files that vanished or changed, and runs the new or changed ones through a
 * shared GroovyScriptEngine. Running a script fires its top-level blocks, each a BlockClosure in
 * the script's Binding, which register closures on the delegate. The action, execution, staging,
 * promotion and info methods then walk the delegates in file-name order. Every public method that
 * reads or writes the three maps is synchronized on the runner, so a reload never overlaps a call
 * into the plugins.
 */
package org.talleto.addon.plugin;

import com.google.common.collect.Maps;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;
import groovy.util.GroovyScriptEngine;
import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.build.staging.BuildStagingStrategy;
import org.talleto.common.ArtifactoryHome;
import org.talleto.resource.ResourceStreamHandle;

/**
 * Runs the user plugin scripts of the home's plugins folder ({@code etc/plugins/*.groovy}): each script is run once
 * when loaded, its top-level blocks (executions, jobs, realms, storage, download, ...) going to its own
 * {@link ScriptDelegate}; the scripts are loaded when the program starts (when the licence allows the plugins add-on)
 * and again, those changed, added or removed, on a reload. The script sees {@code log}, {@code ctx} and the server's services under their usual names.
 */
@Component
public class GroovyRunner implements ApplicationContextAware, SmartInitializingSingleton {
    private static final Logger log = LoggerFactory.getLogger(GroovyRunner.class);

    /**
     * The variable names bound in every script, each as a BlockClosure; a name added here without
     * a case in BlockClosure.doCall would fall through to replication.
     */
    private static final List<String> BLOCKS = Arrays.asList("download", "upload", "storage", "jobs", "executions",
            "realms", "build", "staging", "promotions", "replication");

    private ArtifactoryContext context;
    /**
     * Keyed by file name; the TreeMap makes every dispatch loop visit scripts in alphabetical
     * file-name order, which decides which script answers when two define the same name.
     */
    private final Map<String, ScriptDelegate> delegates = new TreeMap<>();
    /**
     * The file's lastModified at its last load attempt, recorded for failed loads too.
     */
    private final Map<String, Long> loadedModified = Maps.newHashMap();
    /**
     * Holds "Loaded" or "Failed: " plus the error message for each file name; an entry goes only
     * when its file leaves the folder.
     */
    private final Map<String, String> status = new TreeMap<>();

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // The cast requires the container to be an ArtifactoryContext; any other
        // ApplicationContext fails here with a ClassCastException.
        context = (ArtifactoryContext) applicationContext;
    }

    /**
     * Loads the plugins when the program starts, if the licence allows the plugins add-on (else the core's default
     * add-on answers and no plugin is loaded).
     */
    @Override
    public void afterSingletonsInstantiated() {
        // Runs after every singleton exists, so the add-on manager can be looked up; isDefault
        // means the licensed plugins add-on is absent.
        if (context.beanForType(org.talleto.addon.AddonsManager.class).addonByType(PluginsAddon.class).isDefault()) {
            log.info("User plugins are not loaded: the plugins add-on needs a licence");
            return;
        }
        try {
            // At start-up nothing is loaded yet, so the false flag only reaches delegates of
            // scripts that fail.
            Map<String, ResponseCtx> loaded = reloadScripts(false);
            if (loaded != null) {
                loaded.forEach((name, result) -> log.info("User plugin {}: {}", name, result.getMessage()));
            }
        } catch (ResourceException | ScriptException e) {
            log.error("Failed to load the user plugins", e);
        }
    }

    public File getPluginsDir() {
        return ArtifactoryHome.get().getPluginsDir();
    }

    /**
     * Counts .groovy files on disk, not loaded scripts, so a folder whose scripts all failed still
     * answers true.
     */
    public synchronized boolean hasUserPlugins() {
        return !scriptNames().isEmpty();
    }

    /**
     * Loads again the scripts changed, added or removed since the last load; the result of each one loaded, keyed
     * by its file name (200, or 500 with the error), or null when nothing changed.
     */
    public synchronized Map<String, ResponseCtx> reloadScripts(boolean wait) throws ResourceException, ScriptException {
        Map<String, ResponseCtx> responses = new TreeMap<>();
        Set<String> names = scriptNames();
        // Iterates a copy because unload removes entries from loadedModified inside the loop,
        // which would otherwise throw ConcurrentModificationException.
        for (String gone : new java.util.ArrayList<>(loadedModified.keySet())) {
            if (!names.contains(gone)) {
                unload(gone, wait);
                status.remove(gone);
                responses.put(gone, result(HttpStatus.SC_OK, "Removed"));
            }
        }
        GroovyScriptEngine engine = null;
        for (String name : names) {
            long modified = new File(getPluginsDir(), name).lastModified();
            Long loaded = loadedModified.get(name);
            // Equality, not ordering, decides: a file restored with an older time still counts as
            // changed.
            if (loaded != null && loaded == modified) {
                continue;
            }
            // Destroys the old delegate of a changed script so its closures stop answering; for a
            // new file there is nothing to unload.
            unload(name, wait);
            // Recorded before the run, so a script that fails keeps this time and is skipped on
            // later reloads until its file changes again.
            loadedModified.put(name, modified);
            // Built lazily, at most once per call, so a reload without changes creates no engine;
            // all scripts loaded in the same call share it.
            if (engine == null) {
                try {
                    engine = new GroovyScriptEngine(new java.net.URL[]{getPluginsDir().toURI().toURL()},
                            GroovyRunner.class.getClassLoader());
                } catch (IOException e) {
                    throw new ResourceException(e);
                }
            }
            ScriptDelegate delegate = new ScriptDelegate(context);
            try {
                Script script = engine.createScript(name, binding(delegate, name));
                script.run();
                // The delegate is published only after the whole script ran, so a script that
                // throws partway leaves nothing in the dispatch map.
                delegates.put(name, delegate);
                status.put(name, "Loaded");
                responses.put(name, result(HttpStatus.SC_OK, "Loaded"));
                log.info("User plugin '{}' loaded", name);
            } catch (Exception e) {
                // Destroyed with the same wait flag, since blocks run before the failure may
                // already have registered on it.
                delegate.destroy(wait);
                // String.valueOf turns a null message into "null"; a NullPointerException without
                // a message gives status "Failed: null".
                String message = String.valueOf(e.getMessage());
                status.put(name, "Failed: " + message);
                responses.put(name, result(HttpStatus.SC_INTERNAL_SERVER_ERROR, message));
                log.error("Failed to load user plugin '" + name + "'", e);
            }
        }
        // Null rather than an empty map tells callers that no file was removed, added or changed.
        return responses.isEmpty() ? null : responses;
    }

    /**
     * Runs every closure registered under the action type in every script, in file-name order,
     * with the given context object and arguments.
     */
    public synchronized <C> void execPluginActions(Class<? extends PluginAction> type, C context, Object... args) {
        for (ScriptDelegate delegate : delegates.values()) {
            Set<Closure> actions = delegate.getActions(type);
            if (actions == null) {
                continue;
            }
            for (Closure action : actions) {
                // The stored closure is cloned so the delegate and strategy set for this call
                // never change the copy the ScriptDelegate keeps.
                Closure clone = (Closure) action.clone();
                // DELEGATE_FIRST makes the closure's free names resolve on the context object
                // before the script that defined it.
                clone.setResolveStrategy(Closure.DELEGATE_FIRST);
                clone.setDelegate(new DefaultMethodsDelegate(context));
                clone.call(args);
            }
        }
    }

    /**
     * The first answer whose status is not 404 wins, so an earlier file name shadows a later one
     * defining the same execution.
     */
    public synchronized ResponseCtx execute(String executionName, String method, Map params,
            @Nullable ResourceStreamHandle body, boolean async) {
        ResponseCtx notFound = null;
        for (ScriptDelegate delegate : delegates.values()) {
            ResponseCtx responseCtx = delegate.execute(executionName, method, params, body, async);
            if (responseCtx.getStatus() != HttpStatus.SC_NOT_FOUND) {
                return responseCtx;
            }
            notFound = responseCtx;
        }
        // With scripts loaded, the last script's 404 comes back; with none, a generic 404.
        return notFound != null ? notFound : result(HttpStatus.SC_NOT_FOUND, "No execution plugins are loaded.");
    }

    public synchronized BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params) {
        for (ScriptDelegate delegate : delegates.values()) {
            BuildStagingStrategy strategy = delegate.getStagingStrategy(strategyName, buildName, params);
            if (strategy != null) {
                return strategy;
            }
        }
        return null;
    }

    /**
     * The generic 404 survives only when no script is loaded; otherwise the last script's 404
     * replaces it.
     */
    public synchronized ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params) {
        ResponseCtx notFound = result(HttpStatus.SC_NOT_FOUND, "No build promotion plugins are loaded.");
        for (ScriptDelegate delegate : delegates.values()) {
            ResponseCtx responseCtx = delegate.promote(promotionName, buildName, buildNumber, params);
            if (responseCtx.getStatus() != HttpStatus.SC_NOT_FOUND) {
                return responseCtx;
            }
            notFound = responseCtx;
        }
        return notFound;
    }

    /**
     * Lists of the same type from different scripts are concatenated in file-name order;
     * pluginType is passed on unchanged, null included.
     */
    public synchronized Map<String, List<PluginInfo>> getPluginInfo(@Nullable String pluginType) {
        Map<String, List<PluginInfo>> info = Maps.newHashMap();
        for (ScriptDelegate delegate : delegates.values()) {
            delegate.getPluginInfo(pluginType).forEach((type, infos) ->
                    info.computeIfAbsent(type, t -> new java.util.ArrayList<>()).addAll(infos));
        }
        return info;
    }

    public synchronized Map<String, String> getPluginsStatus() {
        // A copy, so callers can iterate it while a later reload changes the map.
        return new TreeMap<>(status);
    }

    /**
     * One line per file, e.g. "a.groovy: Loaded" with withStatus, otherwise just "a.groovy".
     */
    public synchronized String getPluginsInfoLogDump(boolean withStatus) {
        StringBuilder dump = new StringBuilder();
        getPluginsInfoLogDumpAsMap().forEach((name, info) -> {
            dump.append(name);
            if (withStatus) {
                dump.append(": ").append(info.get("status"));
            }
            dump.append('\n');
        });
        return dump.toString();
    }

    public synchronized Map<String, Map<String, String>> getPluginsInfoLogDumpAsMap() {
        Map<String, Map<String, String>> dump = new TreeMap<>();
        status.forEach((name, state) -> {
            Map<String, String> info = new TreeMap<>();
            info.put("status", state);
            // Status and loadedModified gain and lose entries together, so each listed file has a
            // recorded time, given in milliseconds as text.
            info.put("lastModified", String.valueOf(loadedModified.get(name)));
            dump.put(name, info);
        });
        return dump;
    }

    private Set<String> scriptNames() {
        // listFiles answers null for a missing or unreadable folder, treated below as no files;
        // only the top level is listed and the TreeSet sorts the names.
        File[] files = getPluginsDir().listFiles((dir, name) -> name.endsWith(".groovy"));
        Set<String> names = new java.util.TreeSet<>();
        for (File file : files != null ? files : new File[0]) {
            names.add(file.getName());
        }
        return names;
    }

    private void unload(String name, boolean wait) {
        // Dropping the recorded time marks the file as not loaded; reloadScripts records the new
        // time right after.
        ScriptDelegate delegate = delegates.remove(name);
        loadedModified.remove(name);
        if (delegate != null) {
            delegate.destroy(wait);
        }
    }

    private Binding binding(ScriptDelegate delegate, String name) {
        Binding binding = new Binding();
        // Each script logs under its own logger: "myPlugin.groovy" logs as
        // org.talleto.plugin.myPlugin.
        binding.setVariable("log", LoggerFactory.getLogger("org.talleto.plugin." + name.replace(".groovy", "")));
        binding.setVariable("ctx", context);
        binding.setVariable("repositories", context.getRepositoryService());
        binding.setVariable("security", context.beanForType(org.talleto.security.Security.class));
        for (String block : BLOCKS) {
            binding.setVariable(block, new BlockClosure(delegate, block));
        }
        return binding;
    }

    private static ResponseCtx result(int statusCode, String message) {
        ResponseCtx responseCtx = new ResponseCtx();
        responseCtx.setStatus(statusCode);
        responseCtx.setMessage(message);
        return responseCtx;
    }

    /**
     * A top-level block of a script ({@code executions { ... }}), handed to the script's delegate.
     */
    public static class BlockClosure extends Closure<Object> {
        private final ScriptDelegate delegate;
        private final String block;

        BlockClosure(ScriptDelegate delegate, String block) {
            super(delegate);
            this.delegate = delegate;
            this.block = block;
        }

        public Object doCall(Closure cl) {
            // Only names from BLOCKS reach here, so the default case serves "replication" alone.
            switch (block) {
                case "download": delegate.download(cl); break;
                case "upload": delegate.upload(cl); break;
                case "storage": delegate.storage(cl); break;
                case "jobs": delegate.jobs(cl); break;
                case "executions": delegate.executions(cl); break;
                case "realms": delegate.realms(cl); break;
                case "build": delegate.build(cl); break;
                case "staging": delegate.staging(cl); break;
                case "promotions": delegate.promotions(cl); break;
                default: delegate.replication(cl); break;
            }
            return null;
        }
    }
}
