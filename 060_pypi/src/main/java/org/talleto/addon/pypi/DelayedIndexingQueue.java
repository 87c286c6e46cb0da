/*
 * Collects index events per repository key and indexes them in batches only once a repository has
 * gone quiet for a set period. Callers add events with addToQueue and then call indexRepoEvents.
 * Each repository's entry holds a set of events kept unique by artifact path, the time of the last
 * addition, and a one-permit semaphore, so only one thread polls a given repository at a time. The
 * polling thread sleeps between checks and hands each ready batch to the indexer, getting the
 * target repository from PypiServiceImpl.getRepo.
 */
package org.talleto.addon.pypi;

import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.jalrenor.repomd.IndexEvent;
import org.jalrenor.repomd.pypi.indexer.PypiIndexer;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DelayedIndexingQueue {

    private static final Logger log = LoggerFactory.getLogger(DelayedIndexingQueue.class);

    private Period quietPeriod;
    /**
     * Seconds to sleep between quiet-period checks; converted to milliseconds at the sleep.
     */
    private long sleepPeriod;
    /**
     * One entry per repository key, created on first use by addToQueue.
     */
    private ConcurrentMap<String, DelayedIndexEvents> indexEvents;

    public DelayedIndexingQueue(Period quietPeriod, long sleepPeriod) {
        this.indexEvents = Maps.newConcurrentMap();
        this.quietPeriod = quietPeriod;
        this.sleepPeriod = sleepPeriod;
    }

    public void addToQueue(String repoKey, IndexEvent event) {
        indexEvents.putIfAbsent(repoKey, new DelayedIndexEvents());
        DelayedIndexEvents delayedIndexEvents = indexEvents.get(repoKey);
        delayedIndexEvents.addEvent(event);
    }

    private void removeIfEmpty(String key) {
        DelayedIndexEvents events = indexEvents.get(key);
        if (events.getLock().tryAcquire() && events.getEvents().isEmpty()) {
            indexEvents.remove(key);
        }
    }

    public void indexRepoEvents(String repoKey) {
        DelayedIndexEvents delayedIndexEvents = indexEvents.get(repoKey);
        if (delayedIndexEvents == null || delayedIndexEvents.getEvents().isEmpty()) {
            log.debug("No index events found for '{}', skipping indexing.", repoKey);
            return;
        }

        // A thread that fails to get the permit returns at once; the thread already polling picks
        // up whatever it queued, because its loop runs until the set is empty.
        if (delayedIndexEvents.getLock().tryAcquire()) {
            try {
                pollOnRepoIndex(repoKey, delayedIndexEvents);
            } finally {
                delayedIndexEvents.getLock().release();
            }
        } else {
            log.debug("Indexing of repo {} is already in process", repoKey);
        }
    }

    /**
     * Blocks until the repository's set is empty or the thread is interrupted (the next call takes
     * up the events left). A batch is indexed only once quietPeriod has passed since the last added
     * event, checking every sleepPeriod seconds.
     */
    private void pollOnRepoIndex(String repoKey, DelayedIndexEvents delayedIndexEvents) {
        while (!delayedIndexEvents.getEvents().isEmpty()) {
            log.debug("Checking if indexing of {} should start", repoKey);
            // With a 10-second quiet period and the last event added at 12:00:00, the batch starts
            // at the first check after 12:00:10; each new event pushes that moment back.
            if (delayedIndexEvents.getLastUpdate().plus(quietPeriod).isBeforeNow()) {
                // Indexing works on a snapshot, and the snapshot's entries are then taken out of
                // the live set, so the next pass handles what was queued afterwards.
                ConcurrentSkipListSet<IndexEvent> copy = delayedIndexEvents.getEvents().clone();
                log.info("Starting indexing of {} events in repo {}", copy.size(), repoKey);
                delayedIndexEvents.getEvents().removeAll(copy);
                new PypiIndexer().index(PypiServiceImpl.getRepo(repoKey), copy.toArray(new IndexEvent[copy.size()]));
            }
            removeIfEmpty(repoKey);
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(sleepPeriod));
            } catch (InterruptedException e) {
                log.warn("Indexing of repo {} was interrupted", repoKey);
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private class DelayedIndexEvents {

        private ConcurrentSkipListSet<IndexEvent> events;
        private DateTime lastUpdate = DateTime.now();
        /**
         * Held by the thread running pollOnRepoIndex for this repository while it polls.
         */
        private Semaphore lock = new Semaphore(1);

        private DelayedIndexEvents() {
            Comparator<IndexEvent> comparator = new Comparator<IndexEvent>() {
                @Override
                public int compare(IndexEvent o1, IndexEvent o2) {
                    // Events compare by artifact path, so the set holds at most one event per
                    // path, whatever its kind.
                    return o1.getArtifact().getPath().compareTo(o2.getArtifact().getPath());
                }
            };
            this.events = new ConcurrentSkipListSet<>(comparator);
        }

        public Semaphore getLock() {
            return lock;
        }

        public void addEvent(IndexEvent event) {
            // Removing first lets a newer event replace the stored one for the same path, since
            // add keeps an existing equal element; an Add followed by a Delete for one path leaves
            // only the Delete.
            events.remove(event);
            events.add(event);
            // Every addition restarts the quiet period for the whole repository.
            lastUpdate = DateTime.now();
        }

        public ConcurrentSkipListSet<IndexEvent> getEvents() {
            return events;
        }

        public DateTime getLastUpdate() {
            return lastUpdate;
        }
    }
}
