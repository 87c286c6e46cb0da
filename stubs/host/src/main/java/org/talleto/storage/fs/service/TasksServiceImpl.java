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
}
