// Stand-in for the server core: the node event log, kept in memory while the setting node.events.enabled is on: each
// item created (a deploy, a folder), deleted or whose properties changed, with its time, as the storage tells it.
package org.talleto.storage.event;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.ItemInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.StorageInterceptor;
import org.talleto.schedule.WorkQueueAsyncBeanPostProcessor;

@Service
public class EventsServiceImpl implements EventsService, StorageInterceptor {

    /**
     * Oldest first: each event is timed when appended, under the lock.
     */
    private final List<EventInfo> events = new ArrayList<>();

    @Override
    public boolean isEnabled() {
        return ConstantValues.nodeEventsEnabled.getBoolean();
    }

    /**
     * Logs the event of the item, timed now, when the log is on.
     */
    public void append(EventType type, RepoPath repoPath, boolean folder) {
        if (!isEnabled()) {
            return;
        }
        synchronized (events) {
            events.add(new EventInfo(System.currentTimeMillis(), type, repoPath.toPath(), folder));
        }
    }

    /**
     * A change of the item's properties; one made during a storage operation (a deploy with properties) is logged
     * when that is done, after the item's own event.
     */
    public void propertiesChanged(RepoPath repoPath, boolean folder) {
        Runnable append = () -> append(EventType.props, repoPath, folder);
        if (!WorkQueueAsyncBeanPostProcessor.afterCommit(append)) {
            append.run();
        }
    }

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        append(EventType.create, item.getRepoPath(), item.isFolder());
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder) {
        append(EventType.delete, item.getRepoPath(), item.isFolder());
    }

    @Override
    public void afterMove(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
        append(EventType.delete, source.getRepoPath(), source.isFolder());
        append(EventType.create, target.getRepoPath(), target.isFolder());
    }

    @Override
    public void afterCopy(ItemInfo source, ItemInfo target, MutableStatusHolder statusHolder, Properties properties) {
        append(EventType.create, target.getRepoPath(), target.isFolder());
    }

    @Override
    public long getFirstEventTimestamp() {
        synchronized (events) {
            return events.isEmpty() ? 0 : events.get(0).getTimestamp();
        }
    }

    @Override
    public List<EventInfo> getEventsInterval(long from, long to, int limit, String repoKey) {
        synchronized (events) {
            return events.stream().filter(event -> event.getTimestamp() > from && event.getTimestamp() <= to
                    && event.getRepoPath().getRepoKey().equals(repoKey)).limit(limit).collect(Collectors.toList());
        }
    }

    @Override
    public List<EventInfo> getEventsByTimestamp(long timestamp) {
        synchronized (events) {
            return events.stream().filter(event -> event.getTimestamp() == timestamp).collect(Collectors.toList());
        }
    }
}
