/*
 * Answers FindPackagesById feed requests with an entry feed. A remote repository is read through
 * its cache or the remote source and wrapped by createFeedResponse. A virtual repository is
 * handled by responseFromVirtual under the FindPackagesById name. The local hooks map to
 * findPackagesById for the feed and to findPackagesByIdCount for the count.
 */
package org.talleto.addon.nuget.search.delegate.id;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.addon.nuget.search.feed.Feed;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;

/**
 * Handles FindPackagesById feed requests
 */
public class FindPackagesByIdFeedRequestDelegate extends BaseRequestDelegate {
    public FindPackagesByIdFeedRequestDelegate(NuGetRequestContext context) {
        super(context);
    }

    @Override
    public Response handleRequestForRemote(HttpRepo remoteRepo) {
        Feed remoteFeed = getCacheOrRemoteFeed(remoteRepo);
        return createFeedResponse(remoteFeed);
    }

    @Override
    public Response handleRequestForVirtual(VirtualRepo virtualRepo) {
        // The name passed here is the resource prefix without its parentheses.
        return responseFromVirtual(virtualRepo, "FindPackagesById");
    }

    @Override
    protected Response getLocalResponse(NuGetLocalRepoHandler handler) {
        return handler.findPackagesById();
    }

    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        return handler.findPackagesByIdCount();
    }

    @Override
    protected String getResourcePrefix() {
        return "FindPackagesById()";
    }
}
