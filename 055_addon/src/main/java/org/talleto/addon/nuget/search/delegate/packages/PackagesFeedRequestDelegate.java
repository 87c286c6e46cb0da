/*
 * Answers Packages feed requests with package metadata. A remote repository is read through its
 * cache or the remote source and wrapped by createFeedResponse. A virtual repository is handled by
 * responseFromVirtual under the Packages name. The local hooks map to packages for the feed and to
 * packagesCount for the count.
 */
package org.talleto.addon.nuget.search.delegate.packages;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.addon.nuget.search.feed.Feed;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;

/**
 * Handles request for metadata of the nuget packages found in a repository
 */
public class PackagesFeedRequestDelegate extends BaseRequestDelegate {
    public PackagesFeedRequestDelegate(NuGetRequestContext context) {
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
        return responseFromVirtual(virtualRepo, "Packages");
    }

    @Override
    protected Response getLocalResponse(NuGetLocalRepoHandler handler) {
        return handler.packages();
    }

    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        return handler.packagesCount();
    }

    @Override
    protected String getResourcePrefix() {
        return "Packages()";
    }
}
