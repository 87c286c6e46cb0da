// Stand-in for the server core: takes the index events of a repository's queue in batches.
package org.talleto.addon.common.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class IndexingHelper {

    /**
     * Takes at most limit events out of the (concurrent) set and returns them.
     */
    public static <E> List<E> getIndexEventsWithLimit(Set<E> events, int limit) {
        List<E> taken = new ArrayList<>();
        Iterator<E> iterator = events.iterator();
        while (iterator.hasNext() && taken.size() < limit) {
            E event = iterator.next();
            if (events.remove(event)) {
                taken.add(event);
            }
        }
        return taken;
    }
}
