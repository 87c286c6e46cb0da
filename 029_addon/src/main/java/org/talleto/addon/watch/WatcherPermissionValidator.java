/*
 * Removes watches whose users no longer exist or can no longer read the watched path.
 * validateWatcherPermissions loads every stored watch and resolves each username through a
 * per-instance cache. It deletes that user's watches on the path when the user lookup fails or
 * read access is denied. The services are taken from the application context at construction.
 */
package org.talleto.addon.watch;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.UserGroupService;
import org.talleto.model.WatcherRepoPathInfo;
import org.talleto.security.UserInfo;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.talleto.storage.fs.service.WatchesService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class WatcherPermissionValidator {

    private AuthorizationService authorizationService;
    private UserGroupService userGroupService;
    private WatchesService watchesService;
    /**
     * Each username is looked up at most once per run when it resolves. The cache is never
     * cleared, so an instance should not be reused across runs.
     */
    private Map<String, UserInfo> userInfoMap = Maps.newHashMap();

    public WatcherPermissionValidator() {
        InternalArtifactoryContext context = InternalContextHelper.get();
        authorizationService = context.getAuthorizationService();
        userGroupService = context.beanForType(UserGroupService.class);
        watchesService = context.beanForType(WatchesService.class);
    }

    public void validateWatcherPermissions() {

        List<WatcherRepoPathInfo> watcherRepoPathInfos = watchesService.loadWatches();
        for (WatcherRepoPathInfo watcherRepoPathInfo : watcherRepoPathInfos) {
            String currentWatcherUsername = watcherRepoPathInfo.getInfo().getUsername();

            UserInfo userInfo = getUserInfo(currentWatcherUsername);

            // The check is per path. Example: a user who watches two paths but can read only one
            // loses just the watch on the unreadable path.
            if (userInfo == null
                    || !authorizationService.canRead(userInfo, watcherRepoPathInfo.getRepoPath())) {
                watchesService
                        .deleteUserWatches(watcherRepoPathInfo.getRepoPath(), currentWatcherUsername);
            }
        }
    }

    private UserInfo getUserInfo(String username) {
        UserInfo userInfo = userInfoMap.get(username);
        // A failed lookup never reaches put, so unknown users are not cached and each of their
        // watches repeats the lookup.
        if (userInfo == null) {
            try {
                userInfo = userGroupService.findUser(username);
                userInfoMap.put(username, userInfo);
            } catch (UsernameNotFoundException e) {
                //Unknown user - null is returned and the watch gets removed
            }
        }
        return userInfo;
    }
}
