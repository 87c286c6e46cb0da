/*
 * Answers a request for one package's metadata, keyed by the id given at construction, with an
 * Atom entry or a 404. For a remote repository it first tries the local cache when the repository
 * stores artifacts locally, then asks nuGetService. For a virtual repository it searches the
 * resolved local NuGet repositories and then the resolved remote ones, returning the first entry
 * found. Entries found locally or in a cache get their content link pointed at this server's
 * Download path.
 */
package org.talleto.addon.nuget.search.delegate.packages;

import java.util.Set;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.addon.nuget.search.delegate.BaseRequestDelegate;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.addon.nuget.search.feed.Entry;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.odata4j.core.ODataVersion;

/**
 * Handles single package metadata request against a repository
 */
public class PackageEntryRequestDelegate extends BaseRequestDelegate {

    /**
     * The package key passed to the local handler's packageEntry and to the remote lookup.
     */
    private String id;

    public PackageEntryRequestDelegate(NuGetRequestContext context, String id) {
        super(context);
        this.id = id;
    }

    @Override
    public Response handleRequestForRemote(HttpRepo remoteRepo) {
        Entry entry = getRemotePackageEntry(remoteRepo);
        return createEntityResponse(entry);
    }

    @Override
    public Response handleRequestForVirtual(VirtualRepo virtualRepo) {
        // Local members are tried before remote ones, so a package stored locally wins over a
        // remote copy; within each set, order follows the set's iteration order.
        Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        for (LocalRepo localRepository : resolvedLocalRepos) {
            if (localRepository.getDescriptor().getType().equals(RepoType.NuGet)) {
                Entry entry = getLocalPackageEntry(localRepository);
                if (entry != null) {
                    entry.setId(entry.getId());
                    // For example, this yields the request base URL followed by Download/<actual
                    // id>/<version>, so the download goes through this server.
                    String src = context.getRequestBaseUrl() + "Download/" + entry.getActualId() + "/" + entry.getVersion();
                    entry.setContent(new Entry.Content(src));
                    return createEntityResponse(entry);
                }
            }
        }
        // Reached only when no local NuGet member had the entry; the first remote member with an
        // entry answers.
        Set<RemoteRepo> resolvedRemoteRepos = virtualRepo.getResolvedRemoteRepos();
        for (RemoteRepo remoteRepo : resolvedRemoteRepos) {
            if (remoteRepo.getDescriptor().getType().equals(RepoType.NuGet)) {
                Entry entry = getRemotePackageEntry((HttpRepo) remoteRepo);
                if (entry != null) {
                    entry.setId(entry.getId());
                    String src = context.getRequestBaseUrl() + "Download/" + entry.getActualId() + "/" + entry.getVersion();
                    entry.setContent(new Entry.Content(src));
                    return createEntityResponse(entry);
                }
            }
        }
        // No member repository had the package.
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Builds a local handler for the repository key from the current request's method, URI and
     * headers. It returns the entry only when the response is non-empty and its entity is an
     * Entry; otherwise it returns null so the caller can move on.
     */
    private Entry getLocalPackageEntry(LocalRepo localRepo) {
        NuGetLocalRepoHandler nuGetLocalRepoHandler =
                new NuGetLocalRepoHandler(context.getRequest().getMethod(), createNuGetRepo(localRepo.getKey()),
                        context.getUriInfo(), context.getHttpHeaders());
        Response response = nuGetLocalRepoHandler.packageEntry(id);
        if (responseNotEmpty(response)) {
            Object entity = response.getEntity();
            if (entity instanceof Entry) {
                return (Entry) response.getEntity();
            }
        }
        return null;
    }

    private Entry getRemotePackageEntry(HttpRepo remoteRepo) {
        boolean storeArtifactsLocally = remoteRepo.isStoreArtifactsLocally();
        if (storeArtifactsLocally) {
           Entry entry = getLocalPackageEntry(remoteRepo.getLocalCacheRepo());
            if (entry != null) {
                String id = entry.getId();
                if (StringUtils.isNotBlank(id)) {
                    // A cached entry's id gets its "-cache/" segment replaced with "/".
                    entry.setId(id.replace("-cache/", "/"));
                }
                String src = context.getRequestBaseUrl() + "Download/" + entry.getActualId() + "/" + entry.getVersion();
                entry.setContent(new Entry.Content(src));
                return entry;
            }
        }
        // Reached when artifacts are not stored locally or the cache has no entry.
        return nuGetService.getRemotePackageEntry(remoteRepo, context.getNuGetSearchParameters(), context.getRequestBaseUrl(), this.id);
    }

    /**
     * A null entry becomes a 404; otherwise the response is 200 with the Atom content type and a
     * DataServiceVersion header of OData V2.
     */
    private Response createEntityResponse(Entry entry) {
        if (entry != null) {
            Response response = Response.ok(entry, "application/atom+xml;charset=utf-8").header("DataServiceVersion",
                    ODataVersion.V2.asString).build();
            return response;
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    protected String getResourcePrefix() {
        return null;
    }

    @Override
    protected Response getLocalResponse(NuGetLocalRepoHandler handler) {
        return null;
    }

    @Override
    protected Response getLocalCountResponse(NuGetLocalRepoHandler handler) {
        // Unlike getLocalResponse and getResourcePrefix here, which return null, this hook
        // delegates to packagesCount.
        return handler.packagesCount();
    }
}
