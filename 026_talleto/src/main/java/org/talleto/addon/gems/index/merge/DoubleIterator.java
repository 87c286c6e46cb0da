/*
 * Lazily combines two iterators, each expected in ascending comparator order, into one stream
 * through Guava's AbstractIterator, which calls computeNext only when the next element is needed.
 * Both subclasses hold at most one pending element per source in cur1 and cur2, refilling an empty
 * slot before they compare. Merge yields the sorted union, with an equal pair collapsed to the
 * element from the first source. Delete yields the elements of the first source that have no equal
 * element in the second. A null from a source cannot be told from an empty slot, so it is treated
 * as exhausted input.
 */
package org.talleto.addon.gems.index.merge;

import com.google.common.collect.AbstractIterator;

import java.util.Comparator;
import java.util.Iterator;

public abstract class DoubleIterator<T> extends AbstractIterator<T> {

    final Iterator<T> iterator1;
    final Iterator<T> iterator2;

    final Comparator<T> comparator;

    /**
     * These are the pending heads of the two sources; null means the slot is refilled from its
     * iterator on the next call.
     */
    T cur1 = null;
    T cur2 = null;

    public DoubleIterator(Iterator<T> iterator1, Iterator<T> iterator2, Comparator<T> comparator) {
        this.iterator1 = iterator1;
        this.iterator2 = iterator2;
        this.comparator = comparator;
    }

    public static class Merge<T> extends DoubleIterator<T> {

        public Merge(Iterator<T> iterator1, Iterator<T> iterator2, Comparator<T> comparator) {
            super(iterator1, iterator2, comparator);
        }

        @Override
        protected T computeNext() {
            // Example: sources [1, 3] and [2, 3] yield 1, then 2, then 3; at 3 against 3 the
            // comparison is zero and both slots are cleared.
            if (cur1 == null && iterator1.hasNext()) {
                cur1 = iterator1.next();
            }
            if (cur2 == null && iterator2.hasNext()) {
                cur2 = iterator2.next();
            }

            if (cur1 == null && cur2 == null) {
                return endOfData();
            }

            // Once one source is exhausted, the other source's elements pass through one per call
            // without any comparison.
            if (cur1 == null) {
                T next = cur2;
                cur2 = null;
                return next;
            }
            if (cur2 == null) {
                T next = cur1;
                cur1 = null;
                return next;
            }

            int comp = comparator.compare(cur1, cur2);
            if (comp > 0) {
                T next = cur2;
                cur2 = null;
                return next;
            }
            if (comp < 0) {
                T next = cur1;
                cur1 = null;
                return next;
            }

            // both are equal: return the first one only
            T next = cur1;
            cur2 = null;
            cur1 = null;
            return next;
        }
    }

    public static class Delete<T> extends DoubleIterator<T> {

        public Delete(Iterator<T> iterator1, Iterator<T> iterator2, Comparator<T> comparator) {
            super(iterator1, iterator2, comparator);
        }

        @Override
        protected T computeNext() {
            // The loop is needed because one call may discard several elements before it finds one
            // to return or reaches the end.
            while (true) {

                if (cur1 == null && iterator1.hasNext()) {
                    cur1 = iterator1.next();
                }
                if (cur2 == null && iterator2.hasNext()) {
                    cur2 = iterator2.next();
                }


                // Exhausting the first source ends the output even if the second still has
                // elements, which are never read.
                if (cur1 == null) {
                    // we're done
                    return endOfData();
                }

                if (cur2 == null) {
                    // no more to filter
                    T next = cur1;
                    cur1 = null;
                    return next;
                }

                // Example: first [1, 2, 4] and second [2, 3]. 1 is below 2 and is returned; 2
                // equals 2 and both are dropped; against 4, 3 is skipped; the second source is
                // then empty, so 4 is returned.
                int comp = comparator.compare(cur1, cur2);

                // Only an equal pair is dropped. A smaller cur2 is skipped; otherwise cur1 is
                // returned and cur2 stays pending for the next comparison.
                if (comp == 0) {
                    //discard
                    cur1 = null;
                    cur2 = null;
                } else if (comp > 0) {
                    cur2 = null;
                } else {
                    T next = cur1;
                    cur1 = null;
                    return next;
                }

            }
        }
    }

}
