// Stand-in for the server core: the table of replication errors, kept in memory in the order they were added (one
// error an event type, path and replication key).
package org.talleto.storage.replication.errors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.talleto.addon.replication.event.ReplicationEventType;
import org.talleto.repo.RepoPath;

@Service
public class ReplicationErrorsStorageServiceImpl implements ReplicationErrorsStorageService {

    private final Map<List<Object>, ReplicationErrorInfo> errors = java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<>());

    private static List<Object> key(ReplicationEventType taskType, RepoPath taskPath, String replicationKey) {
        return java.util.Arrays.asList(taskType, taskPath, replicationKey);
    }

    @Override
    public void add(ReplicationErrorInfo error) {
        errors.put(key(error.getTaskType(), error.getTaskPath(), error.getReplicationKey()), error);
    }

    @Override
    public void update(ReplicationErrorInfo error) {
        add(error);
    }

    @Override
    public ReplicationErrorInfo getError(ReplicationEventType taskType, RepoPath taskPath, String replicationKey) {
        return errors.get(key(taskType, taskPath, replicationKey));
    }

    @Override
    public List<ReplicationErrorInfo> getErrors() {
        synchronized (errors) {
            return new ArrayList<>(errors.values());
        }
    }

    @Override
    public List<ReplicationErrorInfo> getErrorsByReplicationKey(String replicationKey) {
        return getErrors().stream().filter(error -> Objects.equals(replicationKey, error.getReplicationKey()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean delete(ReplicationEventType taskType, RepoPath taskPath, String replicationKey) {
        return errors.remove(key(taskType, taskPath, replicationKey)) != null;
    }

    @Override
    public int deleteAllByKey(String replicationKey) {
        return deleteIf(error -> Objects.equals(replicationKey, error.getReplicationKey()));
    }

    @Override
    public int deleteAllByKeyAndType(String replicationKey, ReplicationEventType taskType) {
        return deleteIf(error -> Objects.equals(replicationKey, error.getReplicationKey())
                && error.getTaskType() == taskType);
    }

    private int deleteIf(Predicate<ReplicationErrorInfo> predicate) {
        synchronized (errors) {
            int before = errors.size();
            errors.values().removeIf(predicate);
            return before - errors.size();
        }
    }
}
