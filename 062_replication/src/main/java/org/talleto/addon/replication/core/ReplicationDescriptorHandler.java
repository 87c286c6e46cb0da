/*
 * Gathers the replication descriptors of a new and an old central configuration and turns each
 * enabled one into a scheduled or manual task in the task service. The constructor fills both
 * lists with remote replications before local ones, and the getters, findOldFromNew and the
 * predicates let the base handler pair and compare old and new entries. activate tags each task
 * with "repoKey" and, for local push replication, "repoUrl", and getPredicate later finds tasks by
 * those same attributes, so the names must stay in step.
 */
package org.talleto.addon.replication.core;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.replication.LocalReplicationDescriptor;
import org.talleto.descriptor.replication.RemoteReplicationDescriptor;
import org.talleto.descriptor.replication.ReplicationBaseDescriptor;
import org.talleto.repo.replication.PushReplicationJob;
import org.talleto.repo.replication.RemoteReplicationJob;
import org.talleto.schedule.BaseTaskServiceDescriptorHandler;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.quartz.QuartzCommand;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationDescriptorHandler extends BaseTaskServiceDescriptorHandler<ReplicationBaseDescriptor> {
    private static final Logger log = LoggerFactory.getLogger(ReplicationDescriptorHandler.class);

    /**
     * Both lists start empty, so a null configuration just yields no descriptors on that side.
     */
    private final List<ReplicationBaseDescriptor> newReplicationDescriptors = Lists.newArrayList();
    private final List<ReplicationBaseDescriptor> oldReplicationDescriptors = Lists.newArrayList();

    /**
     * New/old descriptors may be null.
     *
     * @param newDescriptor - The current descriptor
     * @param oldDescriptor - The previous descriptor
     */
    ReplicationDescriptorHandler(@Nullable CentralConfigDescriptor newDescriptor, @Nullable CentralConfigDescriptor oldDescriptor) {
        // Remote entries go in before local ones, so when findOldFromNew scans by key alone it
        // meets an old remote entry before an old local one with the same key.
        if (newDescriptor != null) {
            newReplicationDescriptors.addAll(newDescriptor.getRemoteReplications());
            newReplicationDescriptors.addAll(newDescriptor.getLocalReplications());
        }
        if (oldDescriptor != null) {
            oldReplicationDescriptors.addAll(oldDescriptor.getRemoteReplications());
            oldReplicationDescriptors.addAll(oldDescriptor.getLocalReplications());
        }
    }

    public String jobName() {
        return "Replication";
    }

    /**
     * Returns the handler's own list, not a copy, so a caller that changes it changes what this
     * handler compares.
     */
    public List<ReplicationBaseDescriptor> getNewDescriptors() {
        return newReplicationDescriptors;
    }

    public List<ReplicationBaseDescriptor> getOldDescriptors() {
        return oldReplicationDescriptors;
    }

    /**
     * Matches every replication task whatever its repository, unlike getPredicate, which narrows
     * the match to one descriptor.
     */
    public Predicate<Task> getAllPredicate() {
        return this::isTaskOfReplicationType;
    }

    @Override
    public Predicate<Task> getPredicate(@Nonnull final ReplicationBaseDescriptor descriptor) {
        // One repository may have several local push targets with the same key, so for a local
        // descriptor the URL check is what tells their tasks apart.
        return task -> isTaskOfReplicationType(task) &&
                descriptor.getRepoKey().equals(task.getAttribute("repoKey")) &&
                isLocalReplicationUrlMatch(descriptor, task);
    }

    private boolean isTaskOfReplicationType(Task task) {
        return task != null && (RemoteReplicationJob.class.isAssignableFrom(task.getType()) ||
                PushReplicationJob.class.isAssignableFrom(task.getType()));
    }

    private boolean isLocalReplicationUrlMatch(ReplicationBaseDescriptor descriptor, Task input) {
        if (descriptor instanceof LocalReplicationDescriptor) {
            return ((LocalReplicationDescriptor) descriptor).getUrl().equals(input.getAttribute("repoUrl"));
        }
        return true;
    }

    /**
     * Return the descriptor matching the given new descriptor
     *
     * @param newDescriptor the new descriptor
     * @return Found match in old descriptors list, or null.
     */
    @Override
    public ReplicationBaseDescriptor findOldFromNew(@Nonnull ReplicationBaseDescriptor newDescriptor) {
        // Local descriptors are paired by repo key and URL together, remote ones by repo key only.
        if (newDescriptor instanceof LocalReplicationDescriptor) {
            return getOldLocalReplication(newDescriptor);
        }
        for (ReplicationBaseDescriptor oldDescriptor : oldReplicationDescriptors) {
            if (oldDescriptor.getRepoKey().equals(newDescriptor.getRepoKey())) {
                return oldDescriptor;
            }
        }
        return null;
    }

    /**
     * Pairs only if both key and URL are equal; e.g. a local replication of "libs" whose URL
     * changed finds no old match and returns null.
     */
    private ReplicationBaseDescriptor getOldLocalReplication(@Nonnull ReplicationBaseDescriptor newDescriptor) {
        for (ReplicationBaseDescriptor oldDescriptor : oldReplicationDescriptors) {
            if (oldDescriptor.getRepoKey().equals(newDescriptor.getRepoKey()) &&
                    ((LocalReplicationDescriptor) oldDescriptor).getUrl().equals(((LocalReplicationDescriptor) newDescriptor).getUrl())) {
                return oldDescriptor;
            }
        }
        return null;
    }


    @Override
    public void activate(@Nonnull ReplicationBaseDescriptor replication, boolean manual) {
        String repoKey = replication.getRepoKey();
        String cronExp = replication.getCronExp();
        // A disabled descriptor starts no task and logs nothing.
        if (replication.isEnabled()) {
            String taskDescription;
            Class<? extends QuartzCommand> replicationJobClass;
            // Exact class comparison, not instanceof, so a subclass of either descriptor type
            // falls into the unsupported branch and throws.
            if (replication.getClass() == LocalReplicationDescriptor.class) {
                replicationJobClass = PushReplicationJob.class;
                taskDescription = "Local Push Replication - " + repoKey;
            } else if (replication.getClass() == RemoteReplicationDescriptor.class) {
                replicationJobClass = RemoteReplicationJob.class;
                taskDescription = "Remote Pull Replication - " + repoKey;
            } else {//Not supported type
                throw new IllegalArgumentException("Replication descriptor " + replication + " has a class " +
                        replication.getClass().getName() + " which is not supported");
            }

            TaskBase task;
            // A manual run needs no cron expression, so it goes ahead even when the cron
            // expression is null.
            if (manual) {
                task = TaskUtils.createManualTask(replicationJobClass, 0L, taskDescription);
            } else {
                // A scheduled task cannot be built without a cron expression, so the method warns
                // and returns before any task is started.
                if (cronExp == null) {
                    log.warn("No replication cron expression is configured. Replication will be disabled.");
                    return;
                }

                task = TaskUtils.createCronTask(replicationJobClass, cronExp, taskDescription);
            }

            // Only manual tasks carry the whole descriptor as "task_manual_settings"; scheduled
            // tasks get just the key and URL attributes.
            if (manual) {
                task.addAttribute("task_manual_settings", replication);
            }
            // getPredicate compares against this attribute when it looks the task up later.
            task.addAttribute("repoKey", replication.getRepoKey());

            // set replication url attribute for local replications
            setUrlAttributeForLocalReplication(task, replication);

            // All attributes are set before the task is handed to the task service.
            InternalContextHelper.get().getTaskService().startTask(task, false, manual);

            if (log.isInfoEnabled()) {
                String message = "Replication activated ";
                if (manual) {
                    message += "manually";
                } else {
                    message += "with cron expression '" + cronExp + "'";
                }
                message += " for repository '{}'";
                // For local push replication the URL set above is appended after '#'; remote tasks
                // have no "repoUrl", so the message ends at the quoted key.
                Object pushUrlAttribute = task.getAttribute("repoUrl");
                if (pushUrlAttribute != null) {
                    message += "#" + pushUrlAttribute;
                }
                log.info(message, repoKey);
            }
        }
    }

    private void setUrlAttributeForLocalReplication(TaskBase taskBase, ReplicationBaseDescriptor replication) {
        if (replication instanceof LocalReplicationDescriptor) {
            taskBase.addAttribute("repoUrl", ((LocalReplicationDescriptor) replication).getUrl());
        }
    }
}
