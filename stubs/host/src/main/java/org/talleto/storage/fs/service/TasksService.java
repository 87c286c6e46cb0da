// Stand-in for the server core: the queue of tasks kept in the database.
package org.talleto.storage.fs.service;

import java.util.List;

import org.talleto.storage.task.TaskInfo;

public interface TasksService {

    void addTasks(List<TaskInfo> tasks);

    /**
     * The queued tasks of the type whose context starts with the prefix.
     */
    List<TaskInfo> getTaskByTypeAndContextPrefix(String taskType, String contextPrefix);

    void removeTasks(List<TaskInfo> tasks);

    /**
     * Queues an Xray index event (its JSON text) to be sent; the same text queued twice is kept once.
     */
    void addXrayIndexEventTask(String event);

    /**
     * The queued Xray index events, oldest first.
     */
    java.util.Set<String> getXrayIndexEventTaskTasks();

    void removeXrayIndexEventTask(String event);

    void removeAllXrayEventTasks();
}
