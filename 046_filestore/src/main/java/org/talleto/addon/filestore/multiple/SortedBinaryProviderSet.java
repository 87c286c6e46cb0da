/*
 * Holds at least two file binary providers and hands them out three ways: a round-robin pick from
 * an array fixed at construction, an iteration in the shared list's current order, and an
 * iteration sorted by free space, largest first. Both iterators copy the shared copy-on-write list
 * into an array when created and can skip inactive providers. The free-space iterator re-sorts the
 * shared list each time, so it also changes the order later plain iterations see, while the
 * round-robin array keeps its construction-time order. Activity checks and deactivation go through
 * StateAwareFileBinaryProvider, and plain providers count as active.
 */
package org.talleto.addon.filestore.multiple;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.talleto.storage.binstore.service.FileBinaryProvider;
import org.talleto.storage.binstore.service.base.BinaryProviderBase;

public class SortedBinaryProviderSet {
    /**
     * Each FreeSpaceIterator re-sorts this list in place, so its order at any moment depends on
     * the last such sort.
     */
    private List<FileBinaryProvider> freeSpaceProviders;
    /**
     * Ordered by free space at construction and never re-sorted, so getNextWrite cycles in that
     * fixed order.
     */
    private FileBinaryProvider[] rollingProviders;
    private AtomicInteger rollingIndex;
    /**
     * Bounds every iteration; this class never resizes the list after construction, so it matches
     * each snapshot's length.
     */
    private int providerCount;

    static class FreeSpaceComparator implements Comparator<FileBinaryProvider> {
        @Override
        public int compare(FileBinaryProvider p1, FileBinaryProvider p2) {
            // Negating sorts descending: with free space 10 for p1 and 50 for p2, Long.compare
            // gives -1, negated to 1, so p2 comes first. Negation is safe because Long.compare
            // returns only -1, 0 or 1.
            return -(Long.compare(p1.getFreeSpace(), p2.getFreeSpace()));
        }
    }

    private class FreeSpaceIterator implements Iterator<FileBinaryProvider> {
        /**
         * Starts at -1 so the constructor's jumpNext lands on the first eligible index.
         */
        private int nextElem = -1;
        private boolean skipInactive = true;
        private FileBinaryProvider[] providers;

        public FreeSpaceIterator(boolean skipInactive) {
            this.skipInactive = skipInactive;
            // Free space changes over time, so the shared list is re-sorted each time one of these
            // iterators is created. That also changes the order later UnorderedIterators see.
            Collections.sort(freeSpaceProviders, new FreeSpaceComparator());
            providers = freeSpaceProviders.toArray(new FileBinaryProvider[0]);
            // Positions on the first eligible provider so hasNext is right before next is ever
            // called.
            jumpNext();
        }

        @Override
        public FileBinaryProvider next() {
            if (nextElem >= providerCount)
                throw new NoSuchElementException("No elements available.");

            // Grab the current element
            FileBinaryProvider rtn = providers[nextElem];
            // Advance the next elem
            jumpNext();

            return rtn;
        }

        @Override
        public boolean hasNext() {
            if (nextElem < providerCount) {
                // in case that I still have elements left return true
                return true;
            }
            return false;
        }

        private void jumpNext() {
            // Steps at least once, then keeps going past inactive providers when skipping; with
            // three providers where only index 2 is active, one call moves from -1 to 2, and the
            // next leaves nextElem at 3, which hasNext reports as exhausted.
            while (++nextElem < providerCount) {
                if (skipInactive) {
                    if (isActive(providers[nextElem])) {
                        break; // We found ourself an active provider!
                    }
                } else {
                    // I don't care... Active or not!
                    break;
                }
            }
        }
    }

    private class UnorderedIterator implements Iterator<FileBinaryProvider> {
        private int nextElem = -1;
        private boolean skipInactive = true;

        private FileBinaryProvider[] providers;

        public UnorderedIterator(boolean skipInactive) {
            this.skipInactive = skipInactive;
            // No sort here: the order is whatever the shared list last had, initially the
            // construction-time free-space order.
            providers = freeSpaceProviders.toArray(new FileBinaryProvider[0]);
            jumpNext();
        }

        @Override
        public FileBinaryProvider next() {
            if (nextElem >= providerCount)
                throw new NoSuchElementException("No elements available.");

            // Grab the current element
            FileBinaryProvider rtn = providers[nextElem];
            // Advance the next elem
            jumpNext();

            return rtn;
        }

        @Override
        public boolean hasNext() {
            if (nextElem < providerCount) {
                // in case that I still have elements left return true
                return true;
            }
            return false;
        }

        private void jumpNext() {
            while (++nextElem < providerCount) {
                if (skipInactive) {
                    if (isActive(providers[nextElem])) {
                        break; // We found ourself an active provider!
                    }
                } else {
                    // I don't care... Active or not!
                    break;
                }
            }
        }
    }

    public SortedBinaryProviderSet(List<BinaryProviderBase> providers) {
        providerCount = providers.size();
        // A shard set needs at least two providers; zero or one is rejected before anything is
        // built.
        if (providerCount < 2) {
            String ex = "File 'binarystore.xml' is invalid.\nNumber of sub providers of a sharded binary filestore should be at least 2, but is only "
                    + providerCount + ".";
            throw new IllegalArgumentException(ex);
        }
        freeSpaceProviders = new CopyOnWriteArrayList<>();

        // One non-file provider rejects the whole list, even after earlier ones were added.
        for (BinaryProviderBase provider : providers)
            if (!(provider instanceof FileBinaryProvider)) {
                String ex = "File 'binarystore.xml' is invalid.\nAll sub providers must be file binary providers.";
                throw new IllegalArgumentException(ex);
            } else
                freeSpaceProviders.add((FileBinaryProvider) provider);

        rollingIndex = new AtomicInteger(0);

        // Sorts before copying, so the round-robin array starts at the provider with the most free
        // space.
        Collections.sort(freeSpaceProviders, new FreeSpaceComparator());
        rollingProviders = freeSpaceProviders.toArray(new FileBinaryProvider[providerCount]);
    }

    public int size() {
        return providerCount;
    }

    public void setActivationListener(StateActivationListener listener) {
        // Only state-aware providers receive the listener; plain ones have no state to report.
        freeSpaceProviders.stream().filter(elem -> elem instanceof StateAwareFileBinaryProvider)
                .forEach(elem -> ((StateAwareFileBinaryProvider) elem).setActivationListener(listener));
    }

    public boolean allActive() {
        for (FileBinaryProvider elem : this.freeSpaceProviders) {
            // Returns at the first inactive provider found, so the list's current order does not
            // affect the result.
            if (!isActive(elem)) {
                return false; // This is an inactive file!
            }
        }

        return true;
    }

    public static boolean isActive(FileBinaryProvider provider) {
        if (provider instanceof StateAwareFileBinaryProvider) {
            return ((StateAwareFileBinaryProvider) provider).isActive();
        } else {
            // Providers that don't track their state are always considered active
            return true;
        }
    }

    /**
     * Plain providers are left as they are, since isActive reports them active no matter what.
     */
    public static void markInactive(FileBinaryProvider provider, Exception e) {
        if (provider instanceof StateAwareFileBinaryProvider) {
            ((StateAwareFileBinaryProvider) provider).markInactive(e);
        }
    }

    /**
     * Each iterator call takes a new snapshot, so the returned Iterable can be looped over
     * repeatedly.
     */
    public Iterable<FileBinaryProvider> getAll(boolean skipInactive) {
        return new Iterable<FileBinaryProvider>() {
            @Override
            public Iterator<FileBinaryProvider> iterator() {
                return new UnorderedIterator(skipInactive); // Iterates providers in their current order
            }
        };
    }

    /**
     * Each iterator call re-sorts by current free space, so two loops may see different orders.
     */
    public Iterable<FileBinaryProvider> byFreeSpace(boolean skipInactive) {
        return new Iterable<FileBinaryProvider>() {
            @Override
            public Iterator<FileBinaryProvider> iterator() {
                return new FreeSpaceIterator(skipInactive); // Iterates providers sorted by free space, largest first
            }
        };
    }

    public FileBinaryProvider getNextWrite() {
        // getAndIncrement gives concurrent callers distinct counts, and floorMod keeps the index
        // non-negative after overflow: with 3 providers, Integer.MIN_VALUE maps to 1. Activity is
        // not checked here.
        return rollingProviders[Math.floorMod(rollingIndex.getAndIncrement(), rollingProviders.length)];
    }
}
