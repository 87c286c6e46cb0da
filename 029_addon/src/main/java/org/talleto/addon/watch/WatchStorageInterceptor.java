/*
 * Turns storage operations into watch events. Each after-hook (create, delete, move, copy) goes
 * through addWatchEvent. It returns quietly unless there is an authenticated caller with a
 * non-blank remote address and a handler that claims a request for that address. Create and delete
 * build a plain WatchEvent for the item's path, while move and copy build MoveCopyWatchEvents. An
 * event is built only when the affected path or an ancestor carries watches. The three services
 * are fetched from the application context in the constructor.
 */
package org.talleto.addon.watch;

import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.event.api.AggregatingEventService;
import org.talleto.addon.event.api.DirectEventService;
import org.talleto.addon.event.api.MoveCopyWatchEvent;
import org.talleto.addon.event.api.RequestEventsHandler;
import org.talleto.addon.event.api.WatchEvent;
import org.talleto.addon.event.api.WatchEventType;
import org.talleto.addon.watch.api.InternalWatchService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.fs.WatchersInfo;
import org.talleto.md.Properties;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.talleto.security.AuthenticationHelper;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;

public class WatchStorageInterceptor extends StorageInterceptorAdapter {

    private static final Logger log = LoggerFactory.getLogger(WatchStorageInterceptor.class);

    private AggregatingEventService aggregatingEventService;
    private DirectEventService directEventService;
    private InternalWatchService internalWatchService;

    /**
     * The lookups happen at construction, so the context must already be available when storage
     * interceptors are created.
     */
    public WatchStorageInterceptor() {
        InternalArtifactoryContext context = InternalContextHelper.get();
        aggregatingEventService = context.beanForType(AggregatingEventService.class);
        directEventService = context.beanForType(DirectEventService.class);
        internalWatchService = context.beanForType(InternalWatchService.class);
    }

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder,
            InterceptorCreateContext ctx) {
        // A null target marks a single-item event, which addWatchEvent routes to
        // handleStandardEvent.
        addWatchEvent(fsItem, null, WatchEventType.CREATED);
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Deletes also pass a null target. The resulting DELETED message prints the path id
        // without a link.
        addWatchEvent(fsItem, null, WatchEventType.DELETED);
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        // A non-null target selects the move/copy branch.
        addWatchEvent(sourceItem, targetItem, WatchEventType.MOVED);
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties, InterceptorMoveCopyContext ctx) {
        addWatchEvent(sourceItem, targetItem, WatchEventType.COPIED);
    }

    private void addWatchEvent(VfsItem sourceItem, @Nullable VfsItem targetItem,
            WatchEventType watchEventType) {

        Authentication authentication = AuthenticationHelper.getAuthentication();
        // Without authentication there is no user to attach to the event, so nothing is recorded.
        if (authentication == null) {
            log.debug(
                    "Exiting watch interceptor. No authentication information available.");
            return;
        }

        // The address resolved here is also the key for choosing a handler; a blank one makes
        // getRequestContext return null below.
        String remoteAddress = AuthenticationHelper.getRemoteAddress(authentication);
        String username = authentication.getName();

        //Either the direct or the aggregating event service
        RequestEventsHandler context = getRequestContext(remoteAddress); //can be null
        // Null means neither handler claims a request for this address, so the change is not
        // reported.
        if (context == null) {
            log.debug("Exiting watch interceptor. Not in request context.");
            return;
        }

        // Only move and copy pass a target item, so this branch decides which event class is
        // built.
        if (targetItem == null) {
            handleStandardEvent(context, sourceItem, watchEventType, username, remoteAddress);
        } else {
            handleMoveCopyEvent(context, sourceItem, targetItem, watchEventType, username,
                    remoteAddress);
        }
    }

    private void handleStandardEvent(RequestEventsHandler context, VfsItem fsItem,
            WatchEventType watchEventType, String username, String remoteAddress) {
        RepoPath repoPath = fsItem.getRepoPath();
        // Gathers watchers on the item's path and on every ancestor the current caller may read.
        // No event object is created when the map is empty.
        Map<RepoPath, WatchersInfo> watchersToAlert = getAffectedWatchers(fsItem);
        if (!watchersToAlert.isEmpty()) {
            WatchEvent watchEvent = new WatchEvent(watchEventType, repoPath, username,
                    remoteAddress);
            // One event object is shared by all the paths in the map. The handler decides how it
            // reaches the watchers.
            context.addWatchEvent(watchersToAlert, watchEvent);
        }
    }

    private void handleMoveCopyEvent(RequestEventsHandler context, VfsItem sourceItem,
            VfsItem targetItem, WatchEventType watchEventType, String username,
            String remoteAddress) {
        RepoPath sourceRepoPath = sourceItem.getRepoPath();
        RepoPath targetRepoPath = targetItem.getRepoPath();

        // Watchers of the source are only notified on move
        if (WatchEventType.MOVED.equals(watchEventType)) {
            // Source-side watchers see the source as the affected path. The message shows the
            // source id without a link.
            Map<RepoPath, WatchersInfo> affectedWatchers = getAffectedWatchers(sourceItem);
            if (!affectedWatchers.isEmpty()) {
                MoveCopyWatchEvent watchEvent = new MoveCopyWatchEvent(watchEventType,
                        sourceRepoPath, targetRepoPath, username, remoteAddress);
                context.addWatchEvent(affectedWatchers, watchEvent);
            }
        }

        // Target-side watchers are notified for both moves and copies. Example: moving a/x.jar to
        // b/x.jar with watches on a and on b makes two addWatchEvent calls, one with {a} and one
        // with {b}, each carrying its own event object.
        Map<RepoPath, WatchersInfo> affectedWatchers = getAffectedWatchers(targetItem);
        if (!affectedWatchers.isEmpty()) {
            MoveCopyWatchEvent watchEvent = new MoveCopyWatchEvent(watchEventType, sourceRepoPath,
                    targetRepoPath, username, remoteAddress);
            context.addWatchEvent(affectedWatchers, watchEvent);
        }

    }

    private Map<RepoPath, WatchersInfo> getAffectedWatchers(VfsItem fsItem) {
        // Uses the same recursive collection as the addon API, so the current caller's read access
        // filters each level.
        return internalWatchService.getAllWatchers(fsItem.getRepoPath());
    }

    //Returns the direct event service or the aggregating event service,
    //whichever is in a request context for the given address
    private RequestEventsHandler getRequestContext(String remoteAddress) {
        // A blank address can't be matched to any request, so no handler is chosen.
        if (StringUtils.isBlank(remoteAddress)) {
            log.debug("Watch interceptor methods were called, but could not resolve remote address. No action was performed");
            return null;
        }

        // The direct service is asked first, so if both handlers claim the address, the direct one
        // wins.
        if (directEventService.isInRequestContext(remoteAddress)) {
            return directEventService;
        } else if (aggregatingEventService.isInRequestContext(remoteAddress)) {
            return aggregatingEventService;
        } else {
            // Neither handler claims a request for this address, so null is returned and
            // addWatchEvent stops.
            log.debug(
                    "Watch interceptor methods were called, but not within a @Request context. No action was performed");
            return null;
        }
    }
}
