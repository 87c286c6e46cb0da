/*
 * Builds NuGet OData responses for remote and virtual repositories, and leaves subclasses to
 * supply the resource path and the calls made on a local repo handler. Local repos are answered
 * through NuGetLocalRepoHandler. Remote ones go through the NuGet service, or through their cache
 * repo when offline with local storage. For a virtual repo, feeds from the resolved local and then
 * remote members are merged, sorted by id and version, and given latest-version flags. They are
 * then replayed through an in-memory OData producer and filtered by path patterns. That merge
 * rewrites the shared context's search and URI query parameters, so the order of its steps
 * matters.
 */
package org.talleto.addon.nuget.search.delegate;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

import javax.ws.rs.core.Response;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.nuget.InternalNuGetService;
import org.talleto.addon.nuget.odata.NuGetInMemoryProducer;
import org.talleto.addon.nuget.odata.NugetVersionComparator;
import org.talleto.addon.nuget.repomd.NuGetArtifactoryService;
import org.talleto.addon.nuget.repomd.NuGetPackageWorkContext;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.nuget.NuGetWorkContext;
import org.talleto.addon.nuget.search.feed.Entry;
import org.talleto.addon.nuget.search.feed.Feed;
import org.talleto.addon.nuget.search.feed.Link;
import org.talleto.addon.nuget.search.feed.PackageEntityV2;
import org.jalrenor.repomd.nuget.odata.response.PackagesResponseBuilder;
import org.jalrenor.repomd.nuget.rest.handler.NuGetLocalRepoHandler;
import org.odata4j.core.ODataVersion;
import org.odata4j.producer.inmemory.InMemoryProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRequestDelegate implements RequestDelegate<Response> {
    private static final Logger log = LoggerFactory.getLogger(BaseRequestDelegate.class);
    protected NuGetRequestContext context;
    protected InternalNuGetService nuGetService;

    protected BaseRequestDelegate(NuGetRequestContext context) {
        this.context = context;
        this.nuGetService = InternalContextHelper.get().beanForType(InternalNuGetService.class);
    }

    /**
     * Runs the subclass's local query with the current request's method, URI info, headers and
     * search parameters. It returns null for any non-200 status, a missing entity, or an entity
     * that is not a Feed.
     */
    Feed getLocalFeed(LocalRepo localRepo) {
        NuGetLocalRepoHandler nuGetLocalRepoHandler = new NuGetLocalRepoHandler(context.getRequest().getMethod(),
                createNuGetRepo(localRepo.getKey()), context.getUriInfo(), context.getHttpHeaders(),
                context.getNuGetSearchParameters());
        Response response = getLocalResponse(nuGetLocalRepoHandler);
        if (responseNotEmpty(response)) {
            Object entity = response.getEntity();
            if (entity instanceof Feed) {
                return (Feed) response.getEntity();
            }
        }
        return null;
    }

    /**
     * Expects the count as a String entity and parses it with Long.parseLong, which throws on
     * non-numeric text. Any other entity type or a non-200 response gives 0.
     */
    long getLocalCount(LocalRepo localRepo) {
        NuGetLocalRepoHandler nuGetLocalRepoHandler = new NuGetLocalRepoHandler(context.getRequest().getMethod(),
                createNuGetRepo(localRepo.getKey()), context.getUriInfo(), context.getHttpHeaders(),
                context.getNuGetSearchParameters());
        Response response = getLocalCountResponse(nuGetLocalRepoHandler);
        if (responseNotEmpty(response)) {
            Object entity = response.getEntity();
            if (entity instanceof String) {
                return Long.parseLong((String) response.getEntity());
            }
        }
        return 0;
    }

    /**
     * Only the offline-and-stores-locally case reads the cache repo. An offline repo that does not
     * store locally still goes to the remote service, after logging the warning below.
     */
    protected Feed getCacheOrRemoteFeed(HttpRepo remoteRepo) {
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalFeed(remoteRepo.getLocalCacheRepo());
        } else {
            if (!remoteRepo.isStoreArtifactsLocally()) {
                log.warn("Repository '" + remoteRepo.getKey() +
                        "' is configured not to store artifacts locally and will only pass to remote repository");
            }
            return nuGetService.getRemoteFeed(remoteRepo, getResourcePrefix(), context.getNuGetSearchParameters(),
                    context.getRequestBaseUrl());
        }
    }

    protected long getCacheOrRemoteCount(HttpRepo remoteRepo) {
        if (remoteRepo.isOffline() && remoteRepo.isStoreArtifactsLocally()) {
            return getLocalCount(remoteRepo.getLocalCacheRepo());
        } else {
            if (!remoteRepo.isStoreArtifactsLocally()) {
                log.warn("Repository '" + remoteRepo.getKey() +
                        "' is configured not to store artifacts locally and will only pass to remote repository");
            }
            String resourcePrefix = getResourcePrefix();
            // Appends the count segment only once, so a prefix "Packages" becomes
            // "Packages/$count" while "Packages/$count" is left as is.
            if (!resourcePrefix.endsWith("/$count")) {
                resourcePrefix += "/$count";
            }
            return nuGetService.getRemoteCount(remoteRepo, resourcePrefix, context.getNuGetSearchParameters());
        }
    }

    protected abstract String getResourcePrefix();

    protected abstract Response getLocalResponse(NuGetLocalRepoHandler nuGetLocalRepoHandler);

    protected abstract Response getLocalCountResponse(NuGetLocalRepoHandler nuGetLocalRepoHandler);

    /**
     * A null feed becomes an empty 404; otherwise the response is 200 with an Atom XML body and
     * the OData V2 DataServiceVersion header.
     */
    protected Response createFeedResponse(Feed feed) {
        if (feed != null) {
            Response response = Response
                    .ok(feed, "application/atom+xml;charset=utf-8")
                    .header("DataServiceVersion", ODataVersion.V2.asString)
                    .build();
            return response;
        } else {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    protected Response createCountResponse(long count) {
        return Response
                .ok(Long.toString(count), "text/plain;charset=utf-8")
                .header("DataServiceVersion", ODataVersion.V2.asString)
                .build();
    }

    protected Response responseFromVirtual(VirtualRepo virtualRepo, String title) {
        List<PackageEntityV2> mergedEntries = Lists.newArrayList();
        //get original select in query
        String originalSelect = context.getNuGetSearchParameters().getSelect();
        // Skip and top are saved here so they can be written back into the URI query after the
        // member feeds have been fetched.
        String originalSkip = context.getNuGetSearchParameters().getSkip();
        String originTop = context.getNuGetSearchParameters().getTop();
        // reset select parameters ,to get full set of values from all repos
        context.getNuGetSearchParameters().resetSelect();
        // For titles containing "GetUpdates", a missing $orderby is set to Version in the shared
        // URI query before any member repo is asked.
        if (title.contains("GetUpdates")) {
            //update queries should always contain orderby
            if (context.getUriInfo().getQueryParameters().get("$orderby") == null) {
                context.getUriInfo().getQueryParameters().putSingle("$orderby", "Version");
            }
        }
        // Member counts are summed only when $inlinecount is exactly "allpages"; any other value
        // leaves the total at 0.
        boolean isIncludeInlineCount = StringUtils.equals(context.getNuGetSearchParameters().getInlineCount(),
                "allpages");
        DelegateSearchControls delegateSearchControls = new DelegateSearchControls(originalSkip);
        //indicate that searching from virtual
        VirtualRepoSearchHandler virtualSearchHandler = new VirtualRepoSearchHandler(context, this, false);
        //handle local repositories first
        for (LocalRepo localRepository : virtualRepo.getResolvedLocalRepos()) {
            // Locals are merged before remotes, but the later sort by id and version decides the
            // final order. Members that yield no feed are skipped.
            Feed localFeed = virtualSearchHandler.getFeedFromRepo(localRepository);
            if (localFeed != null) {
                mergeEntriesFromFeed(mergedEntries, isIncludeInlineCount, delegateSearchControls, localFeed);
            }
        }
        //remote ...
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            Feed remoteFeed = virtualSearchHandler.getFeedFromRepo(remoteRepo);
            if (remoteFeed != null) {
                mergeEntriesFromFeed(mergedEntries, isIncludeInlineCount, delegateSearchControls, remoteFeed);
            }
        }
        //keep the original top value as a query parameter
        context.getUriInfo().getQueryParameters().add("originTop", originTop);
        /* Creating a feed out of the retrieved entries
           1. First thing we have to sort those entities by id and version.
           2. Aggregate entities to mark Latest version per Id.
         */
        sortFeedEntries(mergedEntries);
        // Must run after sortFeedEntries, because it relies on same-id entries being adjacent and
        // ordered by version.
        aggregateLatestVersion(mergedEntries);

        //prepare for producer
        InMemoryProducer virtualProducer = new NuGetInMemoryProducer("NuGetGallery");
        // Registers the merged list as the Packages entity set keyed by Id and Version, so the
        // response builder reads the merged entries through this producer.
        virtualProducer.register(PackageEntityV2.class, "Packages", "V2FeedPackage",
                () -> mergedEntries, "Id", "Version");
        //Remove skip property from the original query
        if (StringUtils.isNotBlank(context.getNuGetSearchParameters().getSkip())) {
            // Skip is cleared from the search parameters, while the saved $skip replaces any $skip
            // value in the URI query parameters. A null or empty original skip is not restored.
            context.getNuGetSearchParameters().resetSkip();
        }
        if (!Strings.isNullOrEmpty(originalSkip)) {
            context.getUriInfo().getQueryParameters().put("$skip", Lists.newArrayList(originalSkip));
        }
        //restore the original select parameter
        context.getNuGetSearchParameters().setSelect(originalSelect);
        // create feed
        Feed virtualFeed = new PackagesResponseBuilder(virtualProducer, context.getNuGetSearchParameters())
                .createResponse(title, context.getUriInfo(), context.getRequestBaseUrl(),
                        delegateSearchControls.isSkip());
        //set total count using inline count
        if (delegateSearchControls.getTotalCount() > 0) {
            // Only a positive summed count overrides the count the builder set, so members without
            // inline counts leave it as built.
            virtualFeed.setCount(String.valueOf(delegateSearchControls.getTotalCount()));
        }
        //filter according to the virtual repo path patterns
        filterFeedByPatterns(virtualFeed, virtualRepo);

        return createFeedResponse(virtualFeed);
    }

    /**
     * Example after sorting: a 1.0, a 1.1-beta, a 2.0, b 1.0. The entry a 1.0 opens group a, and
     * the prerelease 1.1-beta is passed over. Stable a 2.0 then clears the flag on a 1.0 and
     * becomes the selected entry, and b 1.0 opens a new group. The flag is only ever cleared here,
     * never set to true. Lists of zero or one entry are left as they are.
     */
    void aggregateLatestVersion(@NonNull List<PackageEntityV2> mergedEntries) {
        /*
        Entries are expected to be sorted by id and version.
        Per package id, a later stable version clears the latest version flag of the
        previously selected entry and becomes the selected one.
         */
        String pkgId = null;
        PackageEntityV2 packageEntityV2 = null;
        if (mergedEntries.size() > 1) {
            for (PackageEntityV2 current : mergedEntries) {
                // pkgId starts as null, so the first entry always opens a group; a null
                // getLowerCaseId would make this equals call throw.
                if (!current.getLowerCaseId().equals(pkgId)) {
                    pkgId = current.getLowerCaseId();
                    packageEntityV2 = current;
                } else {
                    if (!current.getIsPreRelease()) {
                        packageEntityV2.setLatestVersion(false);
                        packageEntityV2 = current;
                    }
                }
            }
        }
    }

    /**
     * Each entry's title serves both to build the repo path and as the path checked against the
     * virtual repo's patterns. Rejected entries are dropped and the feed's entry list is replaced.
     */
    private void filterFeedByPatterns(Feed virtualFeed, VirtualRepo virtualRepo) {
        List<Entry> filteredEntries = Lists.newArrayList();
        for (Entry entry : virtualFeed.getEntries()) {
            //iterate over entries and match to virtual patterns
            String entryTitle = entry.getTitle();
            if (virtualRepo.isPathPatternValid(virtualRepo.getRepoPath(entryTitle), entryTitle)) {
                filteredEntries.add(entry);
            }
        }
        virtualFeed.setEntries(filteredEntries);
    }

    /**
     * Rewrites each entry's id to its actual id and its content source to a download path; for
     * example, id Foo and version 1.0 give "Download/Foo/1.0". The entry is then added through a
     * raw List cast, which bypasses the generic element check. A feed with a null entry list
     * contributes nothing, not even to skip or count.
     */
    private void mergeEntriesFromFeed(List<PackageEntityV2> mergedEntries, boolean isIncludeInlineCount,
                                      DelegateSearchControls delegateSearchControls,
                                      Feed feed) {
        List<Entry> localFeedEntries = feed.getEntries();
        if (localFeedEntries != null) {
            for (Entry entry : localFeedEntries) {
                entry.setId(entry.getActualId());
                String src = "Download/" + entry.getActualId() + "/" + entry.getVersion();
                entry.setContent(new Entry.Content(src));
                // feed entries are collected as package entities
                ((List) mergedEntries).add(entry);
            }
            //If skip is requested , it could be in a previous request (skip token)  or included in this response from
            // current handled repo
            delegateSearchControls.setSkip(delegateSearchControls.isSkip() || isSkipTokenExists(feed));
            // A member's count is added only when inline count was requested and
            // StringUtils.isNumeric accepts it, so null, signed or decimal counts are ignored.
            if (isIncludeInlineCount && StringUtils.isNumeric(feed.getCount())) {
                delegateSearchControls.addToCount(Integer.parseInt(feed.getCount()));
            }
        }
    }

    /**
     * Ids compare case-insensitively through toLowerCase, and NugetVersionComparator then orders
     * versions, so "foo" 2.0 and "Foo" 1.0 tie on id and sort by version.
     */
    void sortFeedEntries(List<PackageEntityV2> mergedEntries) {
        mergedEntries.sort((pkg1, pkg2) -> {
            //first compare by ID
            int i;
            if ((i = pkg1.getId().toLowerCase().compareTo(pkg2.getId().toLowerCase())) != 0) {
                return i;
            }
            //now compare version
            return NugetVersionComparator.getComparator().compare(pkg1.getVersion(), pkg2.getVersion());
        });
    }


    /**
     * A link with rel "next" marks a paged feed; null links, or none with that rel, give false.
     */
    private boolean isSkipTokenExists(Feed feed) {
        List<Link> links = feed.getLinks();
        if (links != null) {
            for (Link link : links) {
                if (StringUtils.equals(link.getRel(), "next")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sums the per-member counts returned by a handler created with its count flag set, locals
     * first and then remotes.
     */
    protected long collectVirtualCount(VirtualRepo virtualRepo) {
        long virtualCount = 0;
        //indicate that searching from virtual
        VirtualRepoSearchHandler virtualRepoSearchHandler = new VirtualRepoSearchHandler(context, this, true);
        //handle local repositories first
        for (LocalRepo localRepository : virtualRepo.getResolvedLocalRepos()) {
            virtualCount += virtualRepoSearchHandler.getCountFromRepo(localRepository);
        }
        //remote ..
        for (RemoteRepo remoteRepo : virtualRepo.getResolvedRemoteRepos()) {
            virtualCount += virtualRepoSearchHandler.getCountFromRepo(remoteRepo);
        }
        return virtualCount;
    }

    /**
     * Any status other than exactly 200, such as 404, counts as empty even when an entity is
     * present.
     */
    protected boolean responseNotEmpty(Response response) {
        return response != null && response.getEntity() != null
                && response.getStatus() == Response.Status.OK.getStatusCode();

    }

    /**
     * Wraps the repo's root path and the current request in a work context, giving the local
     * handler a NuGet repo view of repoKey.
     */
    protected Repo<NuGetWorkContext> createNuGetRepo(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        NuGetPackageWorkContext workContext = new NuGetPackageWorkContext(repoPath, context.getRequest());
        return new NuGetArtifactoryService(workContext, repoKey);
    }

    /**
     * DTO to hold control parameters when merging feed results from different repos
     */
    @Data
    private class DelegateSearchControls {
        /**
         * Becomes true once the original request skipped rows or any merged member feed offered a
         * next link. The value is passed to the response builder.
         */
        private boolean skip;
        /**
         * Sum of the member inline counts, which stays 0 unless inline count was requested.
         */
        private long totalCount;

        /**
         * Examples: null or empty gives false, "0" gives false, and "10" gives true.
         */
        DelegateSearchControls(String originalSkip) {
            //A request with zero skip is not treated as skipped
            this.skip = !Strings.isNullOrEmpty(originalSkip) && !"0".equals(originalSkip);
        }

        void addToCount(long addBy) {
            totalCount += addBy;
        }
    }
}
