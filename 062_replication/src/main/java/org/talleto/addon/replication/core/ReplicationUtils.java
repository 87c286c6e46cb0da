/*
 * Static helpers for replication: they strip replication keys from a root's properties, ask user
 * plugins whether one event may replicate, map storage events to replication event types, check
 * whether a repository has more than one active local replication, and build the runnable for a
 * push task. isAllowedByUserPlugin looks up the plugins addon through the application context on
 * every call and reads the skip flag that the plugin actions leave on a context it creates. The
 * methods share no state beyond the logger.
 */
package org.talleto.addon.replication.core;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.plugin.PluginsAddon;
import org.talleto.addon.plugin.replication.BeforeDeleteReplicationAction;
import org.talleto.addon.plugin.replication.BeforeDirectoryReplicationAction;
import org.talleto.addon.plugin.replication.BeforeFileReplicationAction;
import org.talleto.addon.plugin.replication.BeforePropertyReplicationAction;
import org.talleto.addon.plugin.replication.BeforeStatisticsReplicationAction;
import org.talleto.addon.plugin.replication.ReplicationCtx;
import org.talleto.addon.replication.PushReplicationSettings;
import org.talleto.addon.replication.ReplicationTargetInfo;
import org.talleto.addon.replication.core.context.ReplicationContext;
import org.talleto.addon.replication.core.push.PushOperationContext;
import org.talleto.addon.replication.core.push.incremental.task.ReplicationTaskInfo;
import org.talleto.addon.replication.core.push.runnable.PushReplicationRunnableFactory;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.api.context.ContextHelper;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.md.MutablePropertiesInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.storage.event.EventInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common repository replication utils
 *
 */
public abstract class ReplicationUtils {

    private static final Logger log = LoggerFactory.getLogger(ReplicationUtils.class);

    /**
     * The private constructor together with the abstract modifier means the class can be neither
     * instantiated nor usefully subclassed.
     */
    private ReplicationUtils() {
        // utility class
    }

    /**
     * Removes the replication properties (keys starting with "artifactory.replication.") from the given properties
     * and returns the same instance.
     *
     * @param properties the properties to filter and then return
     */
    public static Properties filterRootRepoProperties(Properties properties) {
        // Matching keys are gathered into a list first so that keys are not removed from the key
        // set while it is still being streamed. Blank keys are dropped before the prefix test. For
        // keys "artifactory.replication.url" and "color", only the first is collected.
        List<String> rootPropKeys =
                properties.keySet().stream().filter(StringUtils::isNotBlank)
                        .filter(propKey -> StringUtils.startsWith(propKey, "artifactory.replication.")).collect(
                        Collectors.toList());
        // The cast throws ClassCastException if the given instance is not a MutablePropertiesInfo.
        rootPropKeys.forEach(((MutablePropertiesInfo) properties)::removeAll);
        return properties;
    }

    /**
     * Runs the plugin action class that matches the event type against a context built for this
     * target, and returns true unless an action set the skip flag. EMPTY events and unknown types
     * run no action, so they are always allowed.
     */
    public static boolean isAllowedByUserPlugin(RepoPath repoPath, ReplicationTargetInfo targetInfo,
                                                ReplicationEventType type) {
        // A new context is made for each call, so a skip set for one event cannot carry over to
        // another.
        ReplicationCtx repCtx = new ReplicationCtx(targetInfo);
        switch (type) {
            case EMPTY:
                break;// no plugin action for empty events
            case DEPLOY:
                getPluginAddon().execPluginActions(BeforeFileReplicationAction.class, repCtx, repoPath);
                break;
            case MKDIR:
                getPluginAddon().execPluginActions(BeforeDirectoryReplicationAction.class, repCtx, repoPath);
                break;
            case DELETE:
                getPluginAddon().execPluginActions(BeforeDeleteReplicationAction.class, repCtx, repoPath);
                break;
            case PROPERTY_CHANGE:
                getPluginAddon().execPluginActions(BeforePropertyReplicationAction.class, repCtx, repoPath);
                break;
            case STATS_CHANGE:
                getPluginAddon().execPluginActions(BeforeStatisticsReplicationAction.class, repCtx, repoPath);
                break;
            default:
                // An unknown type is only logged, not thrown, so the event still counts as
                // allowed.
                log.error("User plugin cannot handle unknown replication event: {}.", type);
        }
        boolean allowedByUserPlugin = !repCtx.isSkip();
        if (!allowedByUserPlugin) {
            log.debug("User plugin skipped replication event: {} for path {}.", type, repoPath);
        }
        return allowedByUserPlugin;
    }

    /**
     * The addon is resolved from the context on every call, with no caching here.
     */
    private static PluginsAddon getPluginAddon() {
        return ContextHelper.get().beanForType(AddonsManager.class).addonByType(PluginsAddon.class);
    }

    /**
     * Checks if more than one replication is implied by a node local replications
     *
     * @param configDescriptor Configuration descriptor
     * @param rootToAnnotate   Node local replications root info
     * @return True if there is more than one active local replication
     */
    public static boolean isMultiPushReplication(CentralConfigDescriptor configDescriptor, RepoPath rootToAnnotate) {
        // The comparison is strict: exactly one active replication gives false, and two give true.
        return configDescriptor.getTotalNumOfActiveLocalReplication(rootToAnnotate.getRepoKey()) > 1;
    }

    /**
     * Update and create share a branch: a folder maps to MKDIR and a file to DEPLOY. Any other
     * storage event type throws IllegalStateException. STATS_CHANGE and EMPTY are never produced
     * here.
     */
    public static ReplicationEventType getReplicationEventType(EventInfo event) {
        switch (event.getType()) {
            case update:
            case create:
                return event.isFolder() ? ReplicationEventType.MKDIR : ReplicationEventType.DEPLOY;
            case props:
                return ReplicationEventType.PROPERTY_CHANGE;
            case delete:
                return ReplicationEventType.DELETE;
            default:
                throw new IllegalStateException("Unsupported event type for replication: " + event);

        }
    }

    @Nonnull
    public static ReplicationRunnable operation(ReplicationTaskInfo taskInfo, ReplicationContext<PushReplicationSettings> context, PushOperationContext operationContext) {
        return PushReplicationRunnableFactory.newRunnable(taskInfo.getTaskType(), context, operationContext);
    }
}
