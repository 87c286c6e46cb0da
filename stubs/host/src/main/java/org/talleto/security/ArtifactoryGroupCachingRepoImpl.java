// Stand-in for the server core: the groups' cache; this core reads the groups from the user store each time, so it
// caches none.
package org.talleto.security;

import org.springframework.stereotype.Component;

@Component
public class ArtifactoryGroupCachingRepoImpl implements ArtifactoryGroupCachingRepo {

    @Override
    public void invalidateGroupsCache(String groupName) {
    }
}
