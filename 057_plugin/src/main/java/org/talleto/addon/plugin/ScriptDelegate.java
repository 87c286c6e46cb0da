/*
 * Acts as the Groovy delegate for a plugin script. Each section method takes the section's
 * closure, sets a handler as its delegate with delegate-first resolution, and runs it at once. The
 * download, upload, storage, build and replication sections each get a new handler wrapping the
 * one shared actionsByType multimap, so all event closures land in one place for getActions. The
 * jobs, executions, realms, staging and promotions sections reuse a single lazily created plugin
 * per kind, so repeated sections add to the same object. Lookups answer 404 or null when their
 * section never ran, and destroy cancels jobs.
 */
package org.talleto.addon.plugin;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.SetMultimap;

import groovy.lang.Closure;
import groovy.lang.Reference;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.plugin.build.BuildPluginImpl;
import org.talleto.addon.plugin.build.BuildPromotionPlugin;
import org.talleto.addon.plugin.build.BuildPromotionPluginImpl;
import org.talleto.addon.plugin.build.BuildStagingPlugin;
import org.talleto.addon.plugin.build.BuildStagingPluginImpl;
import org.talleto.addon.plugin.download.DownloadPluginImpl;
import org.talleto.addon.plugin.execution.ExecutePlugin;
import org.talleto.addon.plugin.execution.ExecutePluginImpl;
import org.talleto.addon.plugin.job.JobsPlugin;
import org.talleto.addon.plugin.job.JobsPluginImpl;
import org.talleto.addon.plugin.realms.RealmsPlugin;
import org.talleto.addon.plugin.realms.RealmsPluginImpl;
import org.talleto.addon.plugin.replication.ReplicationPluginImpl;
import org.talleto.addon.plugin.storage.StoragePluginImpl;
import org.talleto.addon.plugin.upload.UploadPluginImpl;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.build.staging.BuildStagingStrategy;
import org.talleto.resource.ResourceStreamHandle;

public class ScriptDelegate {

    /**
     * Closures keyed by action type; the linked multimap keeps them in registration order and
     * stores the same closure only once per type.
     */
    private SetMultimap<Class<? extends PluginAction>, Closure> actionsByType =
            LinkedHashMultimap.<Class<? extends PluginAction>, Closure>create();

    private JobsPlugin jobsPlugin;
    private ExecutePlugin executePlugin;
    private RealmsPlugin realmsPlugin;
    private BuildStagingPlugin buildStagingPlugin;
    private BuildPromotionPlugin buildPromotionPlugin;
    /**
     * Passed on to the jobs and realms plugins when they are first created.
     */
    private ArtifactoryContext context;

    ScriptDelegate(ArtifactoryContext context) {
        this.context = context;
    }

    /**
     * Returns the closures registered for exactly this type, in registration order; for a type
     * with none, the multimap gives an empty set.
     */
    @Nullable
    Set<Closure> getActions(Class<? extends PluginAction> type) {
        for (Map.Entry<Class<? extends PluginAction>, Closure> classClosureEntry : actionsByType.entries()) {
            classClosureEntry.getValue().getDelegate();
        }
        return actionsByType.get(type);
    }

    ResponseCtx execute(final String executionName, final String method, Map params,
            @Nullable ResourceStreamHandle body, boolean async) {
        // If no executions section has run, answers 404 without calling any plugin; otherwise the
        // same arguments are passed on, with method moved to last place.
        if (executePlugin == null) {
            ResponseCtx responseCtx = new ResponseCtx();
            responseCtx.setStatus(404);
            responseCtx.setMessage("No execution plugins are loaded.");
            return responseCtx;
        }

        return executePlugin.execute(executionName, params, body, async, method);
    }

    BuildStagingStrategy getStagingStrategy(String strategyName, String buildName, Map params) {
        // Returns null rather than an error response when no staging section has run, so callers
        // have to check for null.
        if (buildStagingPlugin == null) {
            return null;
        }

        return buildStagingPlugin.getStagingStrategy(strategyName, buildName, params);
    }

    ResponseCtx promote(String promotionName, String buildName, String buildNumber, Map params) {
        if (buildPromotionPlugin == null) {
            ResponseCtx responseCtx = new ResponseCtx();
            responseCtx.setStatus(404);
            responseCtx.setMessage("No build promotion plugins are loaded.");
            return responseCtx;
        }

        return buildPromotionPlugin.promote(promotionName, buildName, buildNumber, params);
    }

    /**
     * A fresh download handler is made on every call, but it wraps the shared actionsByType, so
     * closures from several download sections all accumulate.
     */
    void download(Closure cl) {
        cl.setDelegate(new DownloadPluginImpl(actionsByType));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    void upload(Closure cl) {
        cl.setDelegate(new UploadPluginImpl(actionsByType));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    void storage(Closure cl) {
        cl.setDelegate(new StoragePluginImpl(actionsByType));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    /**
     * Created on the first jobs section only and kept, because destroy needs this same instance to
     * cancel its jobs; the closure reaches it through a Reference wrapper.
     */
    void jobs(Closure cl) {
        if (jobsPlugin == null) {
            jobsPlugin = new JobsPluginImpl(context);
        }
        cl.setDelegate(new Reference<JobsPlugin>(jobsPlugin));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    void executions(Closure cl) {
        if (executePlugin == null) {
            executePlugin = new ExecutePluginImpl();
        }

        cl.setDelegate(new Reference<ExecutePlugin>(executePlugin));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    void realms(Closure cl) {
        if (realmsPlugin == null) {
            realmsPlugin = new RealmsPluginImpl(context);
        }

        cl.setDelegate(new Reference<RealmsPlugin>(realmsPlugin));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    void build(Closure cl) {
        cl.setDelegate(new BuildPluginImpl(actionsByType));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    /**
     * Like executions and promotions, this instance is what the lookup methods above read, so a
     * script without this section leaves getStagingStrategy returning null.
     */
    void staging(Closure cl) {
        if (buildStagingPlugin == null) {
            buildStagingPlugin = new BuildStagingPluginImpl();
        }

        cl.setDelegate(new Reference<BuildStagingPlugin>(buildStagingPlugin));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    void promotions(Closure cl) {
        if (buildPromotionPlugin == null) {
            buildPromotionPlugin = new BuildPromotionPluginImpl();
        }

        cl.setDelegate(new Reference<BuildPromotionPlugin>(buildPromotionPlugin));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    void replication(Closure cl) {
        cl.setDelegate(new ReplicationPluginImpl(actionsByType));
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        cl.call();
    }

    /**
     * Only the jobs plugin is cleaned up here; wait is passed straight to cancelJobs.
     */
    void destroy(boolean wait) {
        if (jobsPlugin != null) {
            jobsPlugin.cancelJobs(wait);
        }
    }

    /**
     * A null or blank type accepts all three kinds; any other string matches at most one, so an
     * unknown type such as "jobs" gives an empty map. With type "staging" only the staging plugin
     * is asked, and its list is stored under its getType() key.
     */
    public Map<String, List<PluginInfo>> getPluginInfo(@Nullable String pluginType) {
        Map<String, List<PluginInfo>> map = Maps.newHashMap();
        boolean acceptAll = StringUtils.isBlank(pluginType);
        if (acceptAll || "executions".equals(pluginType)) {
            addPluginInfo(map, executePlugin);
        }
        if (acceptAll || "staging".equals(pluginType)) {
            addPluginInfo(map, buildStagingPlugin);
        }
        if (acceptAll || "promotions".equals(pluginType)) {
            addPluginInfo(map, buildPromotionPlugin);
        }
        return map;
    }

    /**
     * Skips plugins never created and those with an empty list, so the result has no empty
     * entries.
     */
    private void addPluginInfo(Map<String, List<PluginInfo>> map, InfoEnabledPlugin plugin) {
        if (plugin != null) {
            List<PluginInfo> pluginInfo = plugin.getPluginInfo();
            if (!pluginInfo.isEmpty()) {
                map.put(plugin.getType(), pluginInfo);
            }
        }
    }
}
