// Stand-in for the server core: the task queue, kept in memory.
package org.talleto.storage.fs.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.talleto.storage.task.TaskInfo;

@Service
public class TasksServiceImpl implements TasksService {

    private final List<TaskInfo> tasks = new CopyOnWriteArrayList<>();

    @Override
    public void addTasks(List<TaskInfo> tasks) {
        this.tasks.addAll(tasks);
    }

    @Override
    public List<TaskInfo> getTaskByTypeAndContextPrefix(String taskType, String contextPrefix) {
        return tasks.stream().filter(task -> task.getTaskType().equals(taskType)
                && task.getTaskContext().startsWith(contextPrefix)).collect(Collectors.toList());
    }

    @Override
    public void removeTasks(List<TaskInfo> tasks) {
        this.tasks.removeAll(tasks);
    }

    private static final String XRAY_EVENT = "XRAY_EVENT";

    @Override
    public synchronized void addXrayIndexEventTask(String event) {
        if (getTaskByTypeAndContextPrefix(XRAY_EVENT, event).stream()
                .noneMatch(task -> task.getTaskContext().equals(event))) {
            tasks.add(new TaskInfo(XRAY_EVENT, event, System.currentTimeMillis()));
        }
    }

    @Override
    public java.util.Set<String> getXrayIndexEventTaskTasks() {
        return tasks.stream().filter(task -> task.getTaskType().equals(XRAY_EVENT)).map(TaskInfo::getTaskContext)
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    @Override
    public void removeXrayIndexEventTask(String event) {
        tasks.removeIf(task -> task.getTaskType().equals(XRAY_EVENT) && task.getTaskContext().equals(event));
    }

    @Override
    public void removeAllXrayEventTasks() {
        tasks.removeIf(task -> task.getTaskType().equals(XRAY_EVENT));
    }
}
