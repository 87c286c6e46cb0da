// Stand-in for the server core: schedules the tasks of configuration descriptors (e.g. replications) when the
// configuration changes: a changed or new descriptor's tasks are replaced, a removed one's cancelled.
package org.talleto.schedule;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.talleto.spring.InternalContextHelper;

public abstract class BaseTaskServiceDescriptorHandler<T> {

    public abstract String jobName();

    public abstract List<T> getNewDescriptors();

    public abstract List<T> getOldDescriptors();

    /**
     * Matches every task of the descriptors' job.
     */
    public abstract Predicate<Task> getAllPredicate();

    /**
     * Matches the tasks of the descriptor.
     */
    public abstract Predicate<Task> getPredicate(@Nonnull T descriptor);

    public abstract T findOldFromNew(@Nonnull T newDescriptor);

    /**
     * Starts the descriptor's task: by its schedule, or once when manual.
     */
    public abstract void activate(@Nonnull T descriptor, boolean manual);

    /**
     * Cancels every task of the job.
     */
    public void unschedule() {
        taskService().cancelTasks(getAllPredicate(), false);
    }

    /**
     * Cancels the tasks of the removed descriptors, and starts again those of the new and changed ones.
     */
    public void reschedule() {
        for (T oldDescriptor : getOldDescriptors()) {
            if (getNewDescriptors().stream().noneMatch(newDescriptor -> oldDescriptor.equals(findOldFromNew(newDescriptor)))) {
                taskService().cancelTasks(getPredicate(oldDescriptor), false);
            }
        }
        for (T newDescriptor : getNewDescriptors()) {
            T oldDescriptor = findOldFromNew(newDescriptor);
            boolean running = !taskService().getActiveTasks(getPredicate(newDescriptor)).isEmpty();
            if (running && oldDescriptor != null && sameSchedule(oldDescriptor, newDescriptor)) {
                continue;
            }
            taskService().cancelTasks(getPredicate(newDescriptor), false);
            activate(newDescriptor, false);
        }
    }

    /**
     * Whether the two descriptors are alike in all their settings (their serialized forms are equal).
     */
    private static boolean sameSchedule(Object oldDescriptor, Object newDescriptor) {
        if (oldDescriptor instanceof java.io.Serializable && newDescriptor instanceof java.io.Serializable) {
            return java.util.Arrays.equals(org.apache.commons.lang.SerializationUtils.serialize((java.io.Serializable) oldDescriptor),
                    org.apache.commons.lang.SerializationUtils.serialize((java.io.Serializable) newDescriptor));
        }
        return Objects.equals(oldDescriptor, newDescriptor);
    }

    private static TaskService taskService() {
        return InternalContextHelper.get().getTaskService();
    }
}
