/*
 * Turns Groovy job declarations into scheduled tasks and keeps a task token per job name so the
 * jobs can be cancelled. A Groovy call to an undefined method reaches methodMissing, which
 * requires a configuration map and a closure and hands them to schedule. schedule builds a
 * repeating task from a positive interval or a cron task from a cron expression, attaches the
 * closure coerced to ExecuteAction under the "action-closure" attribute, starts it through
 * TaskService and records the returned token. cancelJobs cancels every recorded token.
 */
package org.talleto.addon.plugin.job;

import com.google.common.collect.Maps;

import groovy.lang.Closure;

import java.util.Map;

import org.talleto.addon.plugin.PluginAction;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.schedule.TaskBase;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.schedule.quartz.ExecuteAction;
import org.talleto.schedule.quartz.PluginCommand;
import org.codehaus.groovy.runtime.DefaultGroovyMethods;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class JobsPluginImpl implements JobsPlugin {
    private static final Logger _log = LoggerFactory.getLogger(JobsPluginImpl.class);

    /**
     * Job name to the token returned by startTask; entries remain after cancelJobs.
     */
    private Map<String, String> _taskTokensByJobName = Maps.newHashMap();
    private ArtifactoryContext _context;

    public JobsPluginImpl(ArtifactoryContext context) {
        _context = context;
    }

    /**
     * Exactly two arguments are accepted, the map first and the closure second.
     */
    public void methodMissing(String name, Object args) {
        Object[] arr = InvokerHelper.asArray(args);
        // The job must have a configuration map and a closure
        if (arr.length == 2) {
            Map map = (Map) arr[0];
            Closure cl = (Closure) arr[1];
            schedule(name, map, cl);
        } else {
            throw new IllegalArgumentException(
                    "A job must be supplied with a configuration map and an execution closure.");
        }
    }

    /**
     * Created and schedules a job to run according to the given arguments.
     *
     * @param jobName The name that will be assigned to the job
     * @param args    The arguments dictating the job scheduling details
     * @param cl      The closure to execute upon job run
     */
    private void schedule(String jobName, Map args, Closure cl) {
        TaskService taskService = _context.beanForType(TaskService.class);
        if (!StringUtils.hasLength(jobName)) {
            // The generated name uses the current map size, e.g. "job#2" when two jobs are
            // recorded.
            jobName = "job#" + _taskTokensByJobName.size();
            _log.info("Job has no valid name. Auto assigned the name: {}.", jobName);
        } else if (_taskTokensByJobName.containsKey(jobName)) {
            String existingToken = _taskTokensByJobName.get(jobName);
            _log.info("Overriding existing job with name. '" + jobName + "'.");
            // The earlier job under this name is cancelled without waiting, and its token is
            // overwritten when the new one is stored.
            taskService.cancelTask(existingToken, false);
        }

        // asType converts numeric values such as an Integer 60 to Long; zero or negative values
        // count as absent in the checks below.
        Long interval = DefaultGroovyMethods.asType(args.get("interval"), Long.class);
        Long delay = DefaultGroovyMethods.asType(args.get("delay"), Long.class);
        String cron = (String) args.get("cron");
        boolean hasInterval = interval != null && interval > 0;
        boolean hasDelay = delay != null && delay > 0;
        boolean hasCron = StringUtils.hasLength(cron);

        // Exactly one of interval and cron must be present, e.g. interval 0 with a cron string
        // takes the cron path because 0 is not a valid interval.
        if ((hasInterval && hasCron)) {
            throw new IllegalArgumentException(
                    "A job can have either a cron expression or an interval in seconds, not both.");
        } else if (!hasInterval && !hasCron) {
            throw new IllegalArgumentException(
                    "A job must be configured with either a cron expression or an interval in seconds.");
        }

        String description = "User Plugin Job - " + jobName;
        TaskBase task;
        if (hasInterval) {
            // A missing or non-positive delay becomes 0.
            if (!hasDelay) {
                delay = 0L;
            }
            task = TaskUtils.createRepeatingTask(PluginCommand.class, interval, delay, description);
        } else {
            task = TaskUtils.createCronTask(PluginCommand.class, cron, description);
        }
        // The resolve strategy is set on the registered closure itself, not on a copy.
        cl.setResolveStrategy(Closure.DELEGATE_FIRST);
        PluginAction action = (PluginAction) DefaultGroovyMethods.asType(cl, ExecuteAction.class);
        task.addAttribute("action-closure", action);
        // The token is stored only after the task has started; if startTask throws, nothing is
        // recorded.
        String token = taskService.startTask(task, false);

        _taskTokensByJobName.put(jobName, token);
        _log.info("Groovy job '{}' has been successfully scheduled to run.", jobName);
    }

    /**
     * Cancels all the plugin-executed jobs according to the given wait mode
     *
     * @param wait Whether to wait for the cancellation of each job
     */
    public void cancelJobs(boolean wait) {
        // Passes the wait flag to each cancellation in turn.
        TaskService taskService = _context.beanForType(TaskService.class);
        for (String token : _taskTokensByJobName.values()) {
            taskService.cancelTask(token, wait);
        }
    }
}
