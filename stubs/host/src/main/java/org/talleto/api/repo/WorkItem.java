// Stand-in for the server core: an item of work handed to an @Async(workQueue = true) method; items with the same
// unique key are identical work.
package org.talleto.api.repo;

import javax.annotation.Nonnull;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class WorkItem {

    private final List<WorkItem> identicalWorkItems = Collections.synchronizedList(new ArrayList<>());

    @Nonnull
    public abstract String getUniqueKey();

    /**
     * This item and the identical items that were queued behind it and are served by this run.
     */
    public List<WorkItem> getIdenticalWorkItems() {
        List<WorkItem> items = new ArrayList<>();
        items.add(this);
        items.addAll(identicalWorkItems);
        return items;
    }

    public void addIdenticalWorkItem(WorkItem item) {
        identicalWorkItems.add(item);
    }
}
