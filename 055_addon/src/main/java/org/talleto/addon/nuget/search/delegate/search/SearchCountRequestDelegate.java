package org.talleto.addon.nuget.search.delegate.search;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;

/**
 * Handles the Search()/$count request for remote and virtual repositories.
 */
public class SearchCountRequestDelegate extends BaseRequestDelegate {

    public SearchCountRequestDelegate(NuGetRequestContext requestContext) {
        super(requestContext);
    }

    /**
     * Gets count from remote nuget server.<p/>
     *
     * @param remote Remote repository
     * @return Count
     */
    @Override
    public Response handleRequestForRemote(HttpRepo remote) {
        long resultCount = getCacheOrRemoteCount(remote);
        return createCountResponse(resultCount);
    }

    /**
     * Aggregates count of search/$count from all repos in virtual repository.<p/>
     *
     * @param virtual Virtual repository
     * @return Aggregated count
     */
    @Override
    public Response handleRequestForVirtual(VirtualRepo virtual) {
        long count = collectVirtualCount(virtual);
        return createCountResponse(count);
    }

    /**
     * The resource is itself a count, so the local response and the local count response both come
     * from searchCount.
     */
    @Override
    protected Response getLocalResponse(NuGetLocalRepoHandler handler) {
        return handler.searchCount();
    }

    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        return handler.searchCount();
    }

    @Override
    protected String getResourcePrefix() {
        // The prefix names the count resource rather than the Search() feed itself.
        return "Search()/$count";
    }

}
