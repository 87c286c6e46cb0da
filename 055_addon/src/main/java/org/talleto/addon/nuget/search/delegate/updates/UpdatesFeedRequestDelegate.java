package org.talleto.addon.nuget.search.delegate.updates;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.addon.nuget.search.feed.Feed;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;

/**
 * Handles the GetUpdates() feed request for remote and virtual repositories.
 */
public class UpdatesFeedRequestDelegate extends BaseRequestDelegate {

    public UpdatesFeedRequestDelegate(NuGetRequestContext requestContext) {
        super(requestContext);
    }

    /**
     * Gets the remote feed from cache or from the remote server and returns it.<p/>
     *
     * @param remote Remote repository
     * @return Feed
     */
    @Override
    public Response handleRequestForRemote(HttpRepo remote) {
        Feed remoteFeed = getCacheOrRemoteFeed(remote);
        return createFeedResponse(remoteFeed);
    }

    /**
     * Aggregates feeds from virtual repository repos.
     *
     * @param virtual Virtual repository
     * @return Feed
     */
    @Override
    public Response handleRequestForVirtual(VirtualRepo virtual) {
        // The feed name "GetUpdates" is the prefix from getResourcePrefix without the parentheses.
        return responseFromVirtual(virtual, "GetUpdates");
    }

    @Override
    protected Response getLocalResponse(NuGetLocalRepoHandler handler) {
        return handler.updates();
    }

    /**
     * The count for this feed comes from updatesCount, the same handler call the updates count
     * delegate uses.
     */
    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        return handler.updatesCount();
    }

    @Override
    protected String getResourcePrefix() {
        return "GetUpdates()";
    }

}
