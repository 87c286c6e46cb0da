// Stand-in for the server core: runs the scheduled jobs on a timer thread (a failing run is logged, the next still
// runs), and started tasks once, as the system when their job command says so.
package org.talleto.schedule;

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

@Service
public class TaskServiceImpl implements TaskService, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "task-service");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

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
    public void startTask(TaskBase task, boolean waitForRunning) {
        org.quartz.JobDataMap data = new org.quartz.JobDataMap(task.getAttributes());
        org.quartz.JobDetail jobDetail = org.quartz.JobBuilder.newJob(task.getType()).usingJobData(data).build();
        schedule(task.getType().getName(), () -> {
            org.talleto.security.AuthenticationHolder.setUsername(org.talleto.security.AuthenticationHolder.SYSTEM);
            try {
                org.talleto.schedule.quartz.QuartzCommand command = task.getType().getDeclaredConstructor().newInstance();
                org.quartz.spi.OperableTrigger trigger =
                        (org.quartz.spi.OperableTrigger) org.quartz.TriggerBuilder.newTrigger().build();
                command.execute(new org.quartz.impl.JobExecutionContextImpl(null, new org.quartz.spi.TriggerFiredBundle(
                        jobDetail, trigger, null, false, new java.util.Date(), null, null, null), command));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                org.talleto.security.AuthenticationHolder.clear();
            }
        }, task.getInitialDelay(), task.getInterval());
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
