package org.talleto.addon.nuget.search.delegate.search;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.addon.nuget.search.feed.Feed;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;

/**
 * Handles the Search() feed request for remote and virtual repositories.
 */
public class SearchFeedRequestDelegate extends BaseRequestDelegate {

    public SearchFeedRequestDelegate(NuGetRequestContext requestContext) {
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
        // The feed name "Search" is the prefix from getResourcePrefix without the parentheses.
        return responseFromVirtual(virtual, "Search");
    }

    @Override
    protected Response getLocalResponse(NuGetLocalRepoHandler handler) {
        return handler.search();
    }

    /**
     * The count for this feed comes from searchCount, the same handler call the count delegate
     * uses for both of its responses.
     */
    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        return handler.searchCount();
    }

    @Override
    protected String getResourcePrefix() {
        return "Search()";
    }

}
