/*
 * Builds the Chef API URLs (cookbook list, single cookbook, version, search, universe and API
 * root) from a base URL given at construction. The base URL is used as given and joined with "/".
 * The list and search URLs get their query strings from ChefRepoUrlUtils' static helpers, so both
 * classes format criteria the same way. getCachedArtifactUrl differs from the rest: it resolves an
 * artifact inside a remote repository's local cache and uses the base URL passed to it.
 */
package org.talleto.addon.chef.util;

import com.google.common.base.Joiner;

import java.net.URI;

import org.talleto.addon.chef.rest.ChefResourceConstants;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.util.PathUtils;

public class ChefExternalRepoUrlUtils implements org.jalrenor.repomd.chef.util.ChefUrlUtils {

    private static final Joiner JOINER = Joiner.on("/");

    private String baseUrl;

    public ChefExternalRepoUrlUtils(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getCookbooksUrl() {
        return JOINER.join(baseUrl, ChefResourceConstants.PATH_COOKBOOKS);
    }

    @Override
    public String getCookbooksUrl(CookbookListCriteria criteria) {
        String url = getCookbooksUrl();
        // When criteria is null, no "?" is added and the bare list URL is returned.
        if (criteria != null) {
            url = ChefRepoUrlUtils.appendParameters(url, criteria);
        }
        return url;
    }

    @Override
    public String getCookbookUrl(String name) {
        return JOINER.join(baseUrl, ChefResourceConstants.PATH_COOKBOOKS, name);
    }

    @Override
    public String getCookbookVersionUrl(String name, String version) {
        // The version is inserted unchanged. For example, name "nginx" and version "1.2.0" give
        // ".../api/v1/cookbooks/nginx/versions/1.2.0".
        return JOINER.join(baseUrl, ChefResourceConstants.PATH_COOKBOOKS, name, "versions", version);
    }

    public String getChefApiURL() {
        return JOINER.join(baseUrl, "api/v1");
    }

    /**
     * This uses the baseUrl parameter, not the field, so callers choose the root here.
     */
    public URI getCachedArtifactUrl(RemoteRepo remoteRepo, String baseUrl,
            RepoPath repoPath) {
        LocalCacheRepo localCacheRepo = remoteRepo.getLocalCacheRepo();
        URI uri = null;
        // Returns null when the remote repository has no local cache. Otherwise the result joins
        // the trimmed base, the cache key and the repository-relative path.
        if (localCacheRepo != null) {
            uri = URI.create(JOINER.join(PathUtils.trimTrailingSlashes(baseUrl),
                    localCacheRepo.getKey(), repoPath.getPath()));
        }
        return uri;
    }

    public String getSearchUrl(String term, CookbookListCriteria criteria) {
        String url = JOINER.join(baseUrl, ChefResourceConstants.PATH_SEARCH);
        // With non-null criteria, the criteria parameters come first and "q=term" goes last. With
        // null criteria, the bare search URL is returned and the term is left out.
        if (criteria != null) {
            url = ChefRepoUrlUtils.appendQueryParam(url, term, criteria);
        }
        return url;
    }

    public String getUniverseUrl() {
        return JOINER.join(baseUrl, ChefResourceConstants.PATH_UNIVERSE);
    }
}
