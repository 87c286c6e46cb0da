// Stand-in for the server core: runs the scheduled jobs on a timer thread; a failing run is logged, the next still runs.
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
    public Set<String> getScheduledTaskNames() {
        return tasks.keySet();
    }

    @Override
    public void destroy() {
        executor.shutdownNow();
    }
}
