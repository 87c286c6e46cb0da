/*
 * Keeps watches in step with security changes. Deleting a user drops every watch of that user at
 * once. Deleting a group, removing users from a group, and updating or deleting permissions all
 * rerun the internal watch service's full permission check. The service is fetched from the
 * application context when the interceptor is built.
 */
package org.talleto.addon.watch;

import java.util.List;

import org.talleto.addon.watch.api.InternalWatchService;
import org.talleto.security.Acl;
import org.talleto.security.MutableAcl;
import org.talleto.security.PermissionTarget;
import org.talleto.security.interceptor.SecurityConfigurationChangesInterceptor;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;

public class WatchSecurityInterceptor implements SecurityConfigurationChangesInterceptor {

    private InternalWatchService internalWatchService;

    /**
     * The lookup runs in the constructor, so the application context must already be available
     * when this interceptor is created.
     */
    public WatchSecurityInterceptor() {
        InternalArtifactoryContext context = InternalContextHelper.get();
        internalWatchService = context.beanForType(InternalWatchService.class);
    }

    @Override
    public void onUserDelete(String user) {
        // Removes the user's watches directly instead of rescanning every watch.
        internalWatchService.removeAllUserWatches(user);
    }

    @Override
    public void onGroupDelete(String group) {
        // Group and permission changes can affect many users at once, so every stored watch is
        // checked again.
        validateWatcherPermissions();
    }

    @Override
    public void onRemoveUsersFromGroup(String groupName, List<String> usernames) {
        validateWatcherPermissions();
    }

    @Override
    public void onPermissionsUpdate(MutableAcl<? extends PermissionTarget> updated) {
        validateWatcherPermissions();
    }

    @Override
    public void onPermissionsDelete(Acl<? extends PermissionTarget> deleted) {
        validateWatcherPermissions();
    }

    private void validateWatcherPermissions() {
        internalWatchService.validateWatcherPermissions();
    }
}
