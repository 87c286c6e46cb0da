/*
 * Serves NuGet search, package, FindPackagesById and update requests, each as either a feed or a
 * count. Each public method builds the matching request delegate from the shared request context
 * and hands it to one dispatcher. The dispatcher looks up the context's repository key and calls
 * the delegate's remote handler for real non-local repos, or its virtual handler otherwise. It
 * returns the delegate's JAX-RS response unchanged.
 */
package org.talleto.addon.nuget.search;

import javax.ws.rs.core.Response;

import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.RequestDelegate;
import org.talleto.addon.nuget.search.delegate.id.FindPackagesByIdCountRequestDelegate;
import org.talleto.addon.nuget.search.delegate.id.FindPackagesByIdFeedRequestDelegate;
import org.talleto.addon.nuget.search.delegate.packages.PackageEntryRequestDelegate;
import org.talleto.addon.nuget.search.delegate.packages.PackagesCountRequestDelegate;
import org.talleto.addon.nuget.search.delegate.packages.PackagesFeedRequestDelegate;
import org.talleto.addon.nuget.search.delegate.search.SearchCountRequestDelegate;
import org.talleto.addon.nuget.search.delegate.search.SearchFeedRequestDelegate;
import org.talleto.addon.nuget.search.delegate.updates.UpdatesCountRequestDelegate;
import org.talleto.addon.nuget.search.delegate.updates.UpdatesFeedRequestDelegate;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.spring.InternalContextHelper;

public class NuPkgSearchRequestHandler {
    private NuGetRequestContext context;
    private InternalRepositoryService repoService;


    /**
     * The repository service is looked up once per handler from the application context, and the
     * stored request context is passed to every delegate this handler builds.
     */
    public NuPkgSearchRequestHandler(NuGetRequestContext context) {
        this.context = context;
        this.repoService = InternalContextHelper.get().beanForType(InternalRepositoryService.class);
    }

    public Response search() {
        return delegateSearchRequestToRepos(new SearchFeedRequestDelegate(context));
    }

    public Response searchCount() {
        return delegateSearchRequestToRepos(new SearchCountRequestDelegate(context));
    }


    public Response findPackagesById() {
        return delegateSearchRequestToRepos(new FindPackagesByIdFeedRequestDelegate(context));
    }

    public Response findPackagesByIdCount() {
        return delegateSearchRequestToRepos(new FindPackagesByIdCountRequestDelegate(context));
    }

    /**
     * Unlike the other endpoints, this delegate also receives the caller-supplied entry id
     * alongside the context.
     */
    public Response packageEntry(String id) {
        return delegateSearchRequestToRepos(new PackageEntryRequestDelegate(context, id));
    }

    public Response packages() {
        return delegateSearchRequestToRepos(new PackagesFeedRequestDelegate(context));
    }

    public Response packagesCount() {
        return delegateSearchRequestToRepos(new PackagesCountRequestDelegate(context));
    }

    public Response updates() {
        return delegateSearchRequestToRepos(new UpdatesFeedRequestDelegate(context));
    }

    public Response updatesCount() {
        return delegateSearchRequestToRepos(new UpdatesCountRequestDelegate(context));
    }


    /**
     * Generic over the delegate's result type, though every public caller here passes a delegate
     * that yields a Response.
     */
    private <T> T delegateSearchRequestToRepos(RequestDelegate<T> delegate) {
        Repo repo = repoService.repositoryByKey(context.getRepoKey());
        // real non-local repos are handled as remote, everything else as virtual
        if (repo != null && repo.isReal() && !repo.isLocal()) {
            // The cast requires every real non-local repo to be an HttpRepo; any other type throws
            // ClassCastException here.
            return delegate.handleRequestForRemote((HttpRepo) repo);
        } else {
            // When the lookup yields null, that null falls into this branch and is passed as the
            // virtual handler's argument.
            return delegate.handleRequestForVirtual((VirtualRepo) repo);
        }
    }
}
