/*
 * Spreads one paged NuGet query across the real repositories behind a virtual repository, so that
 * the combined result honors the caller's $skip and $top. The caller passes repositories in turn
 * to getCountFromRepo or getFeedFromRepo. Each call rewrites the context's $skip and $top query
 * parameters, rebuilds its search parameters from them, and then asks the BaseRequestDelegate for
 * that repository's count or feed. skipCount shrinks as whole repositories are skipped, and
 * handlerCount grows with every item counted or fetched. Because this state carries over from one
 * call to the next, results depend on the order in which repositories are passed.
 */
package org.talleto.addon.nuget.search.delegate;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.math.NumberUtils;
import org.talleto.addon.nuget.rest.NuGetRequestContext;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.addon.nuget.search.feed.Feed;
import org.jalrenor.repomd.nuget.rest.request.NuGetSearchParameters;

/**
 * Helper class handling top and skip for count
 * and feed request to virtual repositories
 * This class keep mutable state of queries to remote and cache and local repository
 */
class VirtualRepoSearchHandler {

    /**
     * Supplies the actual local, cache and remote count and feed lookups.
     */
    private final BaseRequestDelegate baseRequestDelegate;
    /**
     * Its URI query parameters and search parameters are rewritten before each lookup, so each
     * lookup sees the skip and top worked out for that repository.
     */
    private NuGetRequestContext context;

    // top and skip given in start of virtual request
    private long skipCount;
    /**
     * 0 means no limit, which is why every check here is guarded by top > 0.
     */
    private long top;
    // how many items fetched thru handling virtual
    private long handlerCount;

    /**
     * The starting skip comes from the parsed search parameters, and the starting top comes from
     * the raw $top query parameter.
     */
    VirtualRepoSearchHandler(NuGetRequestContext context, BaseRequestDelegate baseRequestDelegate, boolean isCountRequest) {
        this.context = context;
        this.baseRequestDelegate = baseRequestDelegate;
        skipCount = getContextSkip();
        top = getContextTop(isCountRequest);
    }

    /**
     * Returns 0 for a non-NuGet repository or once the top quota is filled; otherwise returns this
     * repository's share after skip and top are applied.
     */
    long getCountFromRepo(RealRepo realRepo) {
        if (!realRepo.getDescriptor().getType().equals(RepoType.NuGet) || isTopQuotaFilled()) {
            return 0;
        }
        return handleCountSkipAndTop(realRepo);
    }

    /**
     * The type check runs before handleSkipAndTop, so a non-NuGet repository never uses up any of
     * the skip; null also means the whole repository fell inside the skip.
     */
    Feed getFeedFromRepo(RealRepo realRepo) {
        if (!isTopQuotaFilled() && realRepo.getDescriptor().getType().equals(RepoType.NuGet) && handleSkipAndTop(realRepo)) {
            return getRepoFeed(realRepo);
        }
        return null;
    }

    /**
     * With top 0 the quota never fills. For example, top 20 with 20 items already handled returns
     * true.
     */
    private boolean isTopQuotaFilled() {
        return top > 0 && handlerCount >= top;
    }

    /**
     * Any non-local repository is cast to HttpRepo, so callers must pass only local or HTTP
     * repositories.
     */
    private long getRepoCount(RealRepo localRepo) {
        return localRepo.isLocal() ?
                baseRequestDelegate.getLocalCount((LocalRepo) localRepo) :
                baseRequestDelegate.getCacheOrRemoteCount((HttpRepo) localRepo);
    }

    private Feed getRepoFeed(RealRepo realRepo) {
        Feed repoFeed = realRepo.isLocal() ?
                baseRequestDelegate.getLocalFeed((LocalRepo) realRepo) :
                baseRequestDelegate.getCacheOrRemoteFeed((HttpRepo) realRepo);
        // Restores the original top after handleSkipAndTop narrowed it for this fetch, so the next
        // repository starts from the full value.
        setContextTop(top);
        // Only the entries actually returned count toward the quota, so a repository that returns
        // fewer than asked leaves room for the next one.
        if (repoFeed != null && repoFeed.getEntries() != null) {
            handlerCount += repoFeed.getEntries().size();
        }
        return repoFeed;
    }

    /**
     * Returns whether the repository must be queried, and leaves $skip and $top on the context set
     * for that query.
     */
    private boolean handleSkipAndTop(RealRepo realRepo) {
        if (skipCount > 0) {
            long feedSize = getRepoCountSizeNoSkip(realRepo);

            // if failed to get size from repo to skip we ask anyway from repo
            if (feedSize < 0) {
                // if top query than add skip to top query
                if (top > 0) {
                    setContextTop(skipCount + top);
                }
                setContextSkip(skipCount);
                return true;

            // if repo count before it includes skip parameter,
            // we should skip on entire count and get results after the skip parameter
            } else if (feedSize <= skipCount) {
                // The whole repository lies inside the skip. For example, skip 30 and a repository
                // of 25 items leaves skip 5, and the repository is not queried.
                skipCount -= feedSize;
                return false;
            } else {
                // Part of this repository lies past the skip, so it gets the remaining skip, and
                // the skip is used up so later repositories start at their first item.
                setContextSkip(skipCount);
                if (feedSize > 0) {
                    feedSize -= skipCount;
                }
                skipCount = 0;
                if (top > 0) {
                    // Caps the request at what the repository still holds. For example, 40 items
                    // with skip 5 and top 10 gives feedSize 35 and a $top of 10.
                    long numberOfItemsToGetFromRepo = top < (feedSize - skipCount) ? top : (feedSize - skipCount);
                    setContextTop(numberOfItemsToGetFromRepo);
                    return true;
                }
            }
        } else {
            // if no skip than drop out of query
            setContextSkip(0);
        }
        // Top shrinks by what earlier repositories already returned. For example, top 80 with 50
        // handled asks this repository for 30.
        if (top > 0) {
            setContextTop(top - handlerCount);
        }
        return true;
    }

    /**
     * Count counterpart of handleSkipAndTop: it returns the items this repository contributes and
     * adds them to handlerCount.
     */
    private long handleCountSkipAndTop(RealRepo realRepo) {
        if (skipCount > 0) {
            long countSize = getRepoCountSizeNoSkip(realRepo);

            // a failed count adds nothing and leaves the skip as it is
            if (countSize < 0) {
                return 0;
            }
            // the whole repo count is skipped
            if (countSize <= skipCount) {
                // For example, skip 30 and a count of 25 leaves skip 5 and contributes nothing.
                skipCount -= countSize;
                return 0;

            // in case the count exceeds the skip,
            // than handle skip and add top quota
            } else {
                setContextSkip(skipCount);
                // For example, skip 5 and a count of 40 contributes 35, limited by top when top is
                // set.
                countSize -= skipCount;
                skipCount = 0;
                setContextSkip(0);
                if (countSize + handlerCount > top && top > 0) {
                    countSize = top;
                }
                handlerCount += countSize;
                return countSize;
            }
        }
        // A negative count is treated as 0. For example, top 50 with 40 handled and a count of 30
        // contributes 10.
        long countSize = Math.max(0, getRepoCount(realRepo));
        if (countSize + handlerCount > top && top > 0) {
            countSize = top - handlerCount;
        }
        handlerCount += countSize;
        return countSize;
    }

    /**
     * Counts the repository with $skip removed and, when top is set, $top widened to skip plus
     * top, then resets $top to the original top. Callers read a negative result as a failed count.
     */
    private long getRepoCountSizeNoSkip(RealRepo realRepo) {
        setContextSkip(0);
        if (top > 0) {
            setContextTop(skipCount + top);
        }
        long repoCount = getRepoCount(realRepo);
        setContextTop(top);
        return repoCount;
    }

    /**
     * A value of 0 or less removes $top. copyUri runs before the rebuild so that filter, order,
     * search term and similar values survive it, and the rebuild honors the
     * nuGetIgnoreIsLatestVersionFilter setting.
     */
    private void setContextTop(long top) {
        UriInfo uriInfo = context.getUriInfo();
        if (top > 0) {
            uriInfo.getQueryParameters().put("$top", Lists.newArrayList(String.valueOf(top)));
        } else {
            uriInfo.getQueryParameters().remove("$top");
        }
        copyUri(uriInfo, context.getNuGetSearchParameters());
        context.setNuGetSearchParameters(new NuGetSearchParameters(uriInfo.getQueryParameters(),
                ConstantValues.nuGetIgnoreIsLatestVersionFilter.getBoolean()));
    }

    /**
     * Same steps as setContextTop, applied to $skip.
     */
    private void setContextSkip(long skipCount) {
        UriInfo uriInfo = context.getUriInfo();
        if (skipCount > 0) {
            uriInfo.getQueryParameters().put("$skip", Lists.newArrayList(String.valueOf(skipCount)));
        } else {
            uriInfo.getQueryParameters().remove("$skip");
        }
        copyUri(uriInfo, context.getNuGetSearchParameters());
        context.setNuGetSearchParameters(new NuGetSearchParameters(uriInfo.getQueryParameters(),
                ConstantValues.nuGetIgnoreIsLatestVersionFilter.getBoolean()));
    }

    /**
     * Copies certain params from the nuget search parameters to the uri query parameters
     *
     * @param uriInfo               Holds the query parameters to update
     * @param nuGetSearchParameters The source of the copied params
     */
    private void copyUri(UriInfo uriInfo, NuGetSearchParameters nuGetSearchParameters) {
        MultivaluedMap<String, String> queryParameters = uriInfo.getQueryParameters();
        addParamToUri(queryParameters, "$filter", nuGetSearchParameters.getFilter());
        addParamToUri(queryParameters, "$orderby", nuGetSearchParameters.getOrderBy());
        addParamToUri(queryParameters, "searchTerm", nuGetSearchParameters.getSearchTerm(), true);
        addParamToUri(queryParameters, "targetFramework", nuGetSearchParameters.getTargetFramework(), true);
        addParamToUri(queryParameters, "targetFrameworks", nuGetSearchParameters.getTargetFrameworks(), true);
        addParamToUri(queryParameters, "versionConstraints", nuGetSearchParameters.getVersionConstraints());
        addParamToUri(queryParameters, "includePrerelease", nuGetSearchParameters.isIncludePreRelease());
        queryParameters.put("$select", Lists.newArrayList(""));
        addParamToUri(queryParameters, "$inlinecount", nuGetSearchParameters.getInlineCount());
        addParamToUri(queryParameters, "$expand", nuGetSearchParameters.getExpand());
        addParamToUri(queryParameters, "id", nuGetSearchParameters.getId(), true);
        addParamToUri(queryParameters, "packageIds", nuGetSearchParameters.getPackageIds(), true);
        addParamToUri(queryParameters, "versions", nuGetSearchParameters.getVersions(), true);
        addParamToUri(queryParameters, "includeAllVersions", nuGetSearchParameters.isIncludeAllVersions());
    }

    /**
     * A null or empty value leaves any existing entry for the key untouched.
     */
    private void addParamToUri(MultivaluedMap<String, String> queryParameters, String key, String value) {
        if (!Strings.isNullOrEmpty(value)) {
            queryParameters.put(key, Lists.newArrayList(value));
        }
    }

    /**
     * Booleans are always written, as "true" or "false".
     */
    private void addParamToUri(MultivaluedMap<String, String> queryParameters, String key, boolean value) {
        addParamToUri(queryParameters, key, String.valueOf(value));
    }

    /**
     * With addQuotes set, the value is wrapped in single quotes.
     */
    private void addParamToUri(MultivaluedMap<String, String> queryParameters, String key, String value, boolean addQuotes) {
        if (!Strings.isNullOrEmpty(value)) {
            if (addQuotes) {
                value = "'" + value + "'";
            }
            queryParameters.put(key, Lists.newArrayList(value));
        }
    }

    /**
     * Any value that is not all digits, a negative number included, falls back to the default: 0
     * (no limit) for a count request and 80 for a feed request. A digit string beyond the long
     * range makes parseLong throw.
     */
    private long getContextTop(boolean isCountRequest) {
        String queryTop = context.getUriInfo().getQueryParameters().getFirst("$top");
        if (!Strings.isNullOrEmpty(queryTop) && NumberUtils.isDigits(queryTop)) {
            return Long.parseLong(queryTop);
        }
        return isCountRequest ? 0 : 80;
    }


    /**
     * A missing or non-digit skip means no skip.
     */
    private long getContextSkip() {
        NuGetSearchParameters nuGetSearchParameters = context.getNuGetSearchParameters();
        String skip = nuGetSearchParameters.getSkip();
        if (!Strings.isNullOrEmpty(skip) && NumberUtils.isDigits(skip)) {
            return Long.parseLong(skip);
        }
        return 0;
    }
}
