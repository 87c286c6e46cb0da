/*
 * Answers FindPackagesById $count requests with a number. A remote repository uses the
 * cache-or-remote count, and a virtual repository uses the count collected across its members;
 * both go through createCountResponse. For local handling, both NuGetLocalRepoHandler hooks return
 * findPackagesByIdCount, and getResourcePrefix supplies the OData path of the count resource.
 */
package org.talleto.addon.nuget.search.delegate.id;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;

/**
 * Handles FindPackagesById count requests
 */
public class FindPackagesByIdCountRequestDelegate extends BaseRequestDelegate {

    public FindPackagesByIdCountRequestDelegate(NuGetRequestContext context) {
        super(context);
    }

    @Override
    public Response handleRequestForRemote(HttpRepo remoteRepo) {
        // Reads the count from the repository's cache or the remote source and wraps it as a count
        // response, without producing any feed.
        long resultCount = getCacheOrRemoteCount(remoteRepo);
        return createCountResponse(resultCount);
    }

    @Override
    public Response handleRequestForVirtual(VirtualRepo virtualRepo) {
        long count = collectVirtualCount(virtualRepo);
        return createCountResponse(count);
    }

    @Override
    protected Response getLocalResponse(NuGetLocalRepoHandler handler) {
        // This hook answers with the count of packages matching the requested id, as does the
        // dedicated count hook below.
        return handler.findPackagesByIdCount();
    }

    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        return handler.findPackagesByIdCount();
    }

    @Override
    protected String getResourcePrefix() {
        return "FindPackagesById()/$count";
    }
}
