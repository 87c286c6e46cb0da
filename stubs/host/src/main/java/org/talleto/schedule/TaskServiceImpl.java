// Stand-in for the server core: runs the scheduled jobs on timer threads (a failing run is logged, the next still
// runs), started tasks once, as the system when their job command says so, and scheduled commands once, by interval
// or by cron expression, each with the context and home of the program that started it.
package org.talleto.schedule;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Service;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ArtifactoryContextThreadBinder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.talleto.common.MutableStatusHolder;

@Service
public class TaskServiceImpl implements TaskService, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, r -> {
        Thread thread = new Thread(r, "task-service");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    /**
     * The scheduled commands' tasks by token, with their current (or next) run.
     */
    private final Map<String, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();
    /**
     * The tokens of the tasks the threads run now.
     */
    private final ThreadLocal<String> currentTask = new ThreadLocal<>();

    @Override
    public void schedule(String name, Runnable job, long delayMillis, long periodMillis) {
        tasks.put(name, executor.scheduleAtFixedRate(() -> {
            try {
                job.run();
            } catch (RuntimeException e) {
                log.error("Task '{}' failed: {}", name, e.getMessage(), e);
            }
        }, delayMillis, periodMillis, TimeUnit.MILLISECONDS));
        log.info("Scheduled task '{}' every {} ms", name, periodMillis);
    }

    @Override
    public String startTask(TaskBase task, boolean waitForRunning, boolean manual) {
        return startTask(task, waitForRunning);
    }

    @Override
    public String startTask(TaskBase task, boolean waitForRunning) {
        task.addAttribute(org.talleto.schedule.quartz.QuartzCommand.TASK_TOKEN, task.getToken());
        active.add(task);
        Runnable run = bound(() -> runCommand(task));
        if (task.isManual()) {
            scheduled.put(task.getToken(), executor.schedule(() -> {
                try {
                    run.run();
                } finally {
                    active.remove(task);
                    scheduled.remove(task.getToken());
                }
            }, task.getInitialDelay(), TimeUnit.MILLISECONDS));
        } else if (task.getCronExp() != null) {
            scheduleNextCronRun(task, run);
            log.info("Scheduled task '{}' by cron expression '{}'", task.getType().getName(), task.getCronExp());
        } else {
            scheduled.put(task.getToken(), executor.scheduleAtFixedRate(run, task.getInitialDelay(),
                    task.getInterval(), TimeUnit.MILLISECONDS));
            tasks.put(task.getType().getName(), scheduled.get(task.getToken()));
            log.info("Scheduled task '{}' every {} ms", task.getType().getName(), task.getInterval());
        }
        return task.getToken();
    }

    private void scheduleNextCronRun(TaskBase task, Runnable run) {
        Date next;
        try {
            next = new org.quartz.CronExpression(task.getCronExp()).getNextValidTimeAfter(new Date());
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("Invalid cron expression '" + task.getCronExp() + "'", e);
        }
        if (next == null || !active.contains(task)) {
            return;
        }
        scheduled.put(task.getToken(), executor.schedule(() -> {
            try {
                run.run();
            } finally {
                scheduleNextCronRun(task, run);
            }
        }, Math.max(0, next.getTime() - System.currentTimeMillis()), TimeUnit.MILLISECONDS));
    }

    /**
     * The job with the context and home of the program that starts it, as the thread's.
     */
    private static Runnable bound(Runnable job) {
        ArtifactoryContext context = ContextHelper.get();
        ArtifactoryHome home = ArtifactoryHome.isBound() ? ArtifactoryHome.get() : null;
        return () -> {
            ArtifactoryContextThreadBinder.bind(context);
            if (home != null) {
                ArtifactoryHome.bindThread(home);
            }
            try {
                job.run();
            } finally {
                ArtifactoryContextThreadBinder.unbind();
                ArtifactoryHome.unbind();
            }
        };
    }

    private void runCommand(TaskBase task) {
        org.quartz.JobDataMap data = new org.quartz.JobDataMap(task.getAttributes());
        org.quartz.JobDetail jobDetail = org.quartz.JobBuilder.newJob(task.getType()).usingJobData(data).build();
        org.talleto.security.AuthenticationHolder.setUsername(org.talleto.security.AuthenticationHolder.SYSTEM);
        currentTask.set(task.getToken());
        try {
            org.talleto.schedule.quartz.QuartzCommand command = task.getType().getDeclaredConstructor().newInstance();
            org.quartz.spi.OperableTrigger trigger =
                    (org.quartz.spi.OperableTrigger) org.quartz.TriggerBuilder.newTrigger().build();
            // The command runs in a context with a null scheduler and a new trigger that has no
            // schedule, so its getScheduler() gives null here, unlike a job that Quartz fires,
            // whose context holds the scheduler that fired it.
            command.execute(new org.quartz.impl.JobExecutionContextImpl(null, new org.quartz.spi.TriggerFiredBundle(
                    jobDetail, trigger, null, false, new java.util.Date(), null, null, null), command));
        } catch (Exception e) {
            log.error("Task '{}' failed: {}", task.getType().getName(), e.getMessage(), e);
        } finally {
            currentTask.remove();
            org.talleto.security.AuthenticationHolder.clear();
        }
    }

    @Override
    public void cancelTask(String token, boolean wait) {
        active.removeIf(task -> task.getToken().equals(token));
        ScheduledFuture<?> future = scheduled.remove(token);
        if (future != null) {
            future.cancel(wait);
        }
    }

    @Override
    public void checkCanStartManualTask(Class<?> type, MutableStatusHolder status, String... keyValues) {
        JobCommand command = type.getAnnotation(JobCommand.class);
        String[] keys = command == null ? new String[0] : command.keyAttributes();
        for (Task task : getActiveTasks(task -> type.equals(task.getType())
                && !(task instanceof TaskBase && !((TaskBase) task).isManual()))) {
            boolean same = true;
            for (int i = 0; i < keys.length && i < keyValues.length; i++) {
                same &= java.util.Objects.equals(keyValues[i], task.getAttribute(keys[i]));
            }
            if (same) {
                status.error("A task of '" + type.getSimpleName() + "' is already running", 409);
            }
        }
    }

    @Override
    public boolean pauseOrBreak() {
        String token = currentTask.get();
        return token != null && active.stream().noneMatch(task -> task.getToken().equals(token));
    }

    @Override
    public void cancelTasks(Class<?> type, boolean wait) {
        ScheduledFuture<?> task = tasks.remove(type.getName());
        if (task != null) {
            task.cancel(!wait);
        }
    }

    @Override
    public Set<String> getScheduledTaskNames() {
        return tasks.keySet();
    }

    private final java.util.List<Task> active = new java.util.concurrent.CopyOnWriteArrayList<>();

    @Override
    public void startTask(Task task, boolean waitForCompletion) {
        if (task instanceof TaskBase) {
            startTask((TaskBase) task, waitForCompletion);
            return;
        }
        active.add(task);
        JobCommand command = task.getType().getAnnotation(JobCommand.class);
        String user = command != null && command.manualUser() == TaskUser.SYSTEM
                ? org.talleto.security.AuthenticationHolder.SYSTEM : org.talleto.security.AuthenticationHolder.getUsername();
        Runnable run = () -> {
            String previous = org.talleto.security.AuthenticationHolder.getUsername();
            org.talleto.security.AuthenticationHolder.setUsername(user);
            try {
                ((Runnable) task.getType().getDeclaredConstructor().newInstance()).run();
            } catch (ReflectiveOperationException | RuntimeException e) {
                log.error("Task '{}' failed: {}", task.getType().getName(), e.getMessage(), e);
            } finally {
                active.remove(task);
                org.talleto.security.AuthenticationHolder.setUsername(previous);
            }
        };
        if (waitForCompletion) {
            run.run();
        } else {
            executor.schedule(run, task.getDelayMillis(), TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public java.util.List<Task> getActiveTasks(java.util.function.Predicate<Task> filter) {
        return active.stream().filter(filter).collect(java.util.stream.Collectors.toList());
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
