package org.talleto.addon.nuget;

import com.google.common.collect.Sets;

import java.util.NavigableSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.RepoPath;
import org.talleto.addon.nuget.search.feed.Properties;
import org.jalrenor.repomd.nuget.odata.filter.NuGetAcceptsAllFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdAndVersionFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetByIdsFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPackagesFilterBase;
import org.jalrenor.repomd.nuget.odata.filter.NuGetPartialIdFilter;
import org.jalrenor.repomd.nuget.odata.filter.NuGetSearchFilter;

/**
 * An abstraction for determining path lookup within the package cache relevant to the filter.
 * This allows that the package cache may contain packages from all NuGet repos while only those that match the required
 * indices are returned.
 *
 * @param <T> The filter type.
 */
public abstract class NuGetPackagesFilterDelegate<T extends NuGetPackagesFilterBase> {

    /**
     * A single NUL character. StringUtils.isBlank does not count it as whitespace, so lookup
     * entries pass the cache entry constructor's blank-version check.
     */
    static final String LOOKUP_VERSION = new String(new char[]{Character.MIN_VALUE});

    /**
     * Accepts or rejects entries based on the filter
     *
     * @param filter    The filter to check against
     * @param packages  local package cache
     * @param repoKey   repository identifier
     * @param canReadPr with permission enforcement
     * @return The subset of packages that passed the filtering
     */
    public final NavigableSet<NuGetPkgV2CacheEntry> accept(final T filter,
                                                           final NavigableSet<NuGetPkgV2CacheEntry> packages,
                                                           final String repoKey,
                                                           final Predicate<NuGetPkgV2CacheEntry> canReadPr) {
        // subset only narrows the scan; the filter and the permission check below still run on
        // every entry it returns.
        NavigableSet<NuGetPkgV2CacheEntry> subset = subset(repoKey, packages, filter);
        // Sets.filter returns a live view. The predicate runs on each iteration, so later changes
        // to packages show through. canReadPr is tested only for entries the filter accepts.
        return Sets.filter(subset, input -> {
            Objects.requireNonNull(input);
            return filter.accepts(input.getId(), input.getVersion(), input.getDescription()) &&
                    canReadPr.test(input);
        });
    }

    /**
     * An abstract method for determining path lookup within the package cache relevant to the filter.
     *
     * @param packages Cached packages to filter
     * @param repoKey  Repo to lookup
     * @param filter   The filter to check against
     * @return Subset of packages to filter
     */
    abstract NavigableSet<NuGetPkgV2CacheEntry> subset(String repoKey, NavigableSet<NuGetPkgV2CacheEntry> packages, T filter);

    /**
     * Create a lookup element for comparison of cache entry.  This is not an actual existing entry.
     *
     * @param pkg     Package name
     * @param repoKey repo identifier
     * @return the lookup entry
     */
    final NuGetPkgV2CacheEntry packageLookupElement(String pkg, String repoKey) {
        Properties properties = new Properties();
        properties.setId(pkg);
        properties.setVersion(LOOKUP_VERSION);
        // The repo path only satisfies the constructor's non-empty check. compareTo and the
        // comparator look at id and version alone, so repoKey does not change which entries the
        // bounds select.
        Set<RepoPath> repoPaths = Sets.newHashSet(new RepoPathImpl(repoKey, ""));
        return new NuGetPkgV2CacheEntry(repoPaths, properties);
    }

    /**
     * Search filters can not prune the index and must scan all packages.
     */
    static class Search extends NuGetPackagesFilterDelegate<NuGetSearchFilter> {

        /**
         * No pruning here. The whole set goes to accept, which applies the search filter to each
         * entry.
         */
        @Override
        NavigableSet<NuGetPkgV2CacheEntry> subset(String repoKey, NavigableSet<NuGetPkgV2CacheEntry> packages,
                                                  NuGetSearchFilter filter) {
            return packages;
        }
    }


    /**
     * Scans packages whose id starts with the partial id
     */
    static class PartialId extends NuGetPackagesFilterDelegate<NuGetPartialIdFilter> {

        @Override
        NavigableSet<NuGetPkgV2CacheEntry> subset(final String repoKey, final NavigableSet<NuGetPkgV2CacheEntry> packages,
                                                  final NuGetPartialIdFilter filter) {
            // Bounds are passed with the higher id first (exclusive), then the partial id
            // (inclusive). The set must therefore iterate ids in descending order, or subSet
            // throws IllegalArgumentException.
            String from = filter.getPartialId();
            // An empty partial id throws StringIndexOutOfBoundsException here.
            char last = Character.toLowerCase(from.charAt(from.length() - 1));
            String to = StringUtils.chop(from) + ++last;
            return packages.subSet(packageLookupElement(to, repoKey), false, packageLookupElement(from, repoKey), true);
        }
    }

    /**
     * Scan only the exact package id and version
     */
    static class ByIdAndVersion extends NuGetPackagesFilterDelegate<NuGetByIdAndVersionFilter> {
        @Override
        NavigableSet<NuGetPkgV2CacheEntry> subset(final String repoKey,
                                                  final NavigableSet<NuGetPkgV2CacheEntry> packages,
                                                  final NuGetByIdAndVersionFilter filter) {
            // Built directly instead of through packageLookupElement because the real version is
            // part of the key. A blank id or version from the filter makes the constructor throw
            // IllegalArgumentException.
            Properties properties = new Properties();
            properties.setId(filter.getPackageId());
            properties.setVersion(filter.getPackageVersion());
            NuGetPkgV2CacheEntry loopup =
                    new NuGetPkgV2CacheEntry(Sets.newHashSet(new RepoPathImpl(repoKey, "")), properties);
            // Both bounds are inclusive on the same element, so the result holds at most the one
            // entry equal by lower-case id and version.
            return packages.subSet(loopup, true, loopup, true);
        }
    }

    /**
     * Scan only specific package names
     */
    static class ByIds extends NuGetPackagesFilterDelegate<NuGetByIdsFilter> {
        @Override
        NavigableSet<NuGetPkgV2CacheEntry> subset(String repoKey,
                                                  final NavigableSet<NuGetPkgV2CacheEntry> packages,
                                                  NuGetByIdsFilter filter) {
            // Ordered as the cache is (highest version first), which the latest-version marking
            // relies on. Entries that compare equal collapse into one.
            NavigableSet<NuGetPkgV2CacheEntry> combinedSet =
                    new ConcurrentSkipListSet<>(NuGetPkgV2CacheEntry.PACKAGE_ENTITY_COMPARATOR.reversed());
            // An empty map yields an empty set.
            Set<String> entries = filter.getIdToVersionMap().keySet();
            entries.forEach(key -> {
                NuGetPkgV2CacheEntry fromElement = packageLookupElement(key, repoKey);
                // id + '\0' is the next string after id, so each range covers every version of
                // that id. Bounds go high first, as in ById.
                NuGetPkgV2CacheEntry toElement = packageLookupElement(key + '\0', repoKey);
                NavigableSet<NuGetPkgV2CacheEntry> setForPackage =
                        packages.subSet(toElement, false, fromElement, true);
                combinedSet.addAll(setForPackage);
            });
            return combinedSet;
        }
    }

    /**
     * Scan only the package name
     */
    static class ById extends NuGetPackagesFilterDelegate<NuGetByIdFilter> {

        @Override
        NavigableSet<NuGetPkgV2CacheEntry> subset(final String repoKey,
                                                  final NavigableSet<NuGetPkgV2CacheEntry> packages,
                                                  final NuGetByIdFilter filter) {
            String from = filter.getPackageId();
            // Appending NUL gives the next string after the id, e.g. "abc" becomes "abc\0". In a
            // set with descending ids, the exclusive upper id and the inclusive id select every
            // version of this package.
            String to = from + '\0';
            NuGetPkgV2CacheEntry fromElement = packageLookupElement(from, repoKey);
            NuGetPkgV2CacheEntry toElement = packageLookupElement(to, repoKey);
            return packages.subSet(toElement, false, fromElement, true);
        }
    }

    /**
     * Accepts all package scan , no filter.
     */
    static class AcceptsAll extends NuGetPackagesFilterDelegate<NuGetAcceptsAllFilter> {

        /**
         * Like Search, returns the whole set and leaves all filtering to accept.
         */
        @Override
        NavigableSet<NuGetPkgV2CacheEntry> subset(String repoKey, NavigableSet<NuGetPkgV2CacheEntry> packages,
                                                  NuGetAcceptsAllFilter filter) {
            return packages;
        }
    }
}
