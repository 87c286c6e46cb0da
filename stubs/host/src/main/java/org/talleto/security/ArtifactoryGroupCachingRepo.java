// Stand-in for the server core: the cache of the groups' members.
package org.talleto.security;

public interface ArtifactoryGroupCachingRepo {

    /**
     * Drops the cached group (all groups when the name is null).
     */
    void invalidateGroupsCache(String groupName);
}
