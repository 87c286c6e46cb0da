/*
 * Fills in the paging metadata of a Modules or Releases result and cuts a list down to one page.
 * Each generate method passes its fixed URL path to updatePagination, which also records the
 * module name, or to updateRootPagination, which does not. That method writes path, module groups,
 * limit, offset and total into the Pagination object the result already holds, and the same object
 * is returned. getPaginatedModules and getPaginatedReleases clamp the limit through
 * getAdjustedLimit and then copy the requested slice into a new list.
 */
package org.jalrenor.repomd.puppet.util;

import java.util.ArrayList;
import java.util.List;

import org.jalrenor.repomd.puppet.model.Module;
import org.jalrenor.repomd.puppet.model.Modules;
import org.jalrenor.repomd.puppet.model.Pagination;
import org.jalrenor.repomd.puppet.model.Release;
import org.jalrenor.repomd.puppet.model.Releases;

import static org.jalrenor.repomd.puppet.util.PuppetUtils.DEFAULT_PAGINATION_LIMIT;
import static org.jalrenor.repomd.puppet.util.PuppetUtils.MAX_PAGINATION_LIMIT;
import static org.jalrenor.repomd.puppet.util.PuppetUtils.MODULES_ROOT_URI_PATH;
import static org.jalrenor.repomd.puppet.util.PuppetUtils.MODULES_URI_PATH;
import static org.jalrenor.repomd.puppet.util.PuppetUtils.RELEASES_ROOT_URI_PATH;
import static org.jalrenor.repomd.puppet.util.PuppetUtils.RELEASES_URI_PATH;

public abstract class PaginationUtils {

    public static Modules generateModulesResult(Modules modules, String module, String moduleGroups, int limit, int offset) {
        // Unlike the other generators, the total here is the number of results already in modules,
        // not a separately passed size.
        updatePagination(modules.getPagination(), module, MODULES_URI_PATH, moduleGroups, limit, offset, modules.getResults().size());
        return modules;
    }

    public static Modules generateRootModulesResult(Modules modules, String moduleGroups, int limit, int offset, int size) {
        updateRootPagination(modules.getPagination(), MODULES_ROOT_URI_PATH, moduleGroups, limit, offset, size);
        return modules;
    }

    public static Releases generateReleasesResult(Releases releases, String module, String moduleGroups, int limit, int offset, int size) {
        updatePagination(releases.getPagination(), module, RELEASES_URI_PATH, moduleGroups, limit, offset, size);
        return releases;
    }

    public static Releases generateRootReleasesResult(Releases releases, String moduleGroups, int limit, int offset, int size) {
        updateRootPagination(releases.getPagination(), RELEASES_ROOT_URI_PATH, moduleGroups, limit, offset, size);
        return releases;
    }

    public static void updatePagination(Pagination pagination, String module, String urlPath, String moduleGroups, int limit, int offset, int total) {
        pagination.setModuleName(module);
        pagination.setUrlPath(urlPath);
        pagination.setModuleGroups(moduleGroups);

        // A limit of 0 is treated as unset and stored as DEFAULT_PAGINATION_LIMIT (20); any other
        // value, including one above MAX_PAGINATION_LIMIT, is stored as given, unlike in
        // getAdjustedLimit.
        if (limit != 0)
            pagination.setLimit(limit);
        else
            pagination.setLimit(DEFAULT_PAGINATION_LIMIT);

        pagination.setOffset(offset);
        pagination.setTotal(total);
    }

    /**
     * Same steps as updatePagination but leaves the module name on the Pagination untouched.
     */
    public static void updateRootPagination(Pagination pagination, String urlPath, String moduleGroups, int limit, int offset, int total) {
        pagination.setUrlPath(urlPath);
        pagination.setModuleGroups(moduleGroups);

        if (limit != 0)
            pagination.setLimit(limit);
        else
            pagination.setLimit(DEFAULT_PAGINATION_LIMIT);

        pagination.setOffset(offset);
        pagination.setTotal(total);
    }

    public static ArrayList<Module> getPaginatedModules(Modules modules, int limit, int size, int offset) {
        limit = getAdjustedLimit(limit);
        // Copies at most limit items, fewer near the end: limit 20, size 25, offset 10 gives num
        // 15 and indices 10 to 24. When offset is at or past size, num is zero or negative, the
        // loop never runs and an empty list is returned.
        int num = Math.min(limit, size - offset);
        ArrayList<Module> paginatedModules = new ArrayList<>();
        for (int i = offset; i < offset + num; i++) {
            paginatedModules.add(modules.getResults().get(i));
        }

        return paginatedModules;
    }

    /**
     * Caps and defaults a requested page size: 150 becomes 100, 0 becomes 20, and anything else,
     * negatives included, comes back unchanged.
     */
    public static int getAdjustedLimit(int limit) {
        if (limit > MAX_PAGINATION_LIMIT)
            limit = MAX_PAGINATION_LIMIT;
        else if (limit == 0)
            limit = DEFAULT_PAGINATION_LIMIT;
        return limit;
    }

    public static ArrayList<Release> getPaginatedReleases(List<Release> releasesList, int limit, int size, int offset) {
        limit = getAdjustedLimit(limit);
        // Same slicing as getPaginatedModules, but over a plain list passed in directly.
        int num = Math.min(limit, size - offset);
        ArrayList<Release> release = new ArrayList<>();
        for (int i = offset; i < offset + num; i++) {
            release.add(releasesList.get(i));
        }

        return release;
    }
}
