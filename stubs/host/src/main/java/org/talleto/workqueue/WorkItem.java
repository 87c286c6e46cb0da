// Stand-in for the server core: an item of work handed to an @Async method with a work queue; the same as the core's
// other work item (org.talleto.api.repo.WorkItem).
package org.talleto.workqueue;

public abstract class WorkItem extends org.talleto.api.repo.WorkItem {
}
