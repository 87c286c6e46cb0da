/*
 * Answers Packages $count requests with a number. A remote repository uses the cache-or-remote
 * count, and a virtual repository uses the count collected across its members; both go through
 * createCountResponse. For local handling, both NuGetLocalRepoHandler hooks return packagesCount,
 * and getResourcePrefix supplies the OData path of the count resource.
 */
package org.talleto.addon.nuget.search.delegate.packages;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles requests for count of the nuget packages in a repository
 */
public class PackagesCountRequestDelegate extends BaseRequestDelegate {

    private static final Logger log = LoggerFactory.getLogger(PackagesCountRequestDelegate.class);

    public PackagesCountRequestDelegate(NuGetRequestContext context) {
        super(context);
    }

    @Override
    public Response handleRequestForRemote(HttpRepo remoteRepo) {
        // Only a number is produced here, taken from the repository's cache or the remote source.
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
        return handler.packagesCount();
    }

    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        return handler.packagesCount();
    }

    @Override
    protected String getResourcePrefix() {
        return "Packages()/$count";
    }
}
