/*
 * Builds browser-facing and Chef-API URLs for a single repository under "<base>/api/chef/<repo>/".
 * Query strings for list and search criteria are added by a shared StringBuilder routine. The
 * static appendParameters and appendQueryParam are also called by ChefExternalRepoUrlUtils.
 * getBaseUrl decides the root from the servlet request, the configured URL base or the servlet
 * context URL, and ChefResource passes that root into both URL builders.
 */
package org.talleto.addon.chef.util;

import com.google.common.base.Joiner;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.chef.rest.ChefResourceConstants;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.request.RepoRequests;
import org.talleto.util.HttpUtils;
import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.util.PathUtils;

/**
 * Construct URL's to Chef repository's related resources, stored in AQL search query result.
 * SHOULD BE only for internal usage, such tasks as:
 * * Chef's UI generation
 *
 * Such methods like getting HTTP related resources should be external directly to the
 * repositories rest API, as suggested to use:
 * * {@link ChefExternalRepoUrlUtils}  for remote repositories
 * * org.jalrenor.repomd.chef.rest for getting use of Chef-enabled Artifactory Chef API.
 *
 */
public class ChefRepoUrlUtils implements org.jalrenor.repomd.chef.util.ChefUrlUtils {
    /**
     * Stored without trailing slashes, so joining with "/" gives exactly one separator after it.
     */
    private String baseUrl;
    /**
     * The repository key used in API paths, with any "-cache" suffix already removed.
     */
    private String repo;

    private static final String CHEF_API = "api/chef";

    public ChefRepoUrlUtils(String baseUrl, String repo) {
        this.baseUrl = PathUtils.trimTrailingSlashes(baseUrl);

        // A cache repository's key is mapped back to the key before its last "-cache". For
        // example, "chef-remote-cache" becomes "chef-remote" and "a-cache-b-cache" becomes
        // "a-cache-b", so API URLs point at the repository rather than its cache. A null repo is
        // kept as null.
        if (repo != null && repo.contains("-cache")) {
            this.repo = StringUtils.substringBeforeLast(repo, "-cache");
        } else {
            this.repo = repo;
        }
    }

    public String getChefApiURL() {
        return JOINER.join(baseUrl, CHEF_API, repo, "api/v1");
    }

    @Override
    public String getCookbookUrl(String name) {
        return Joiner.on("/").join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS, name);
    }

    @Override
    public String getCookbookVersionUrl(String name, String version) {
        return JOINER.join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS, name, "versions", version);
    }

    /**
     * This uses the item's own repository, path and name, not the repo field. For example, repo
     * "chef-local", path "a/b" and name "c.tgz" give "<base>/chef-local/a/b/c.tgz".
     */
    public String getUrlToArtifact(AqlItem item) {
        return JOINER.join(baseUrl, item.getRepo(), item.getPath(), item.getName());
    }

    /**
     * Unlike the API URLs, this leaves out the "api/chef" segment and points straight at the
     * stored file in the repository.
     */
    public String getUrlToArtifact(String path, String name) {
        return JOINER.join(baseUrl, repo, path, name);
    }

    public String getCookbooksUrl(String user) {
        String path = JOINER.join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS);
        // The user value is appended exactly as given. A null user gives the plain list URL.
        return user != null ? path + "?user=" + user : path;
    }

    public String getCookbooksUrl() {
        return JOINER.join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS);
    }

    @Override
    public String getCookbooksUrl(CookbookListCriteria criteria) {
        String url = getCookbooksUrl();
        if (criteria != null) {
            url = appendParameters(url, criteria);
        }
        return url;
    }

    /**
     * Package-visible so ChefExternalRepoUrlUtils can reuse the same query formatting.
     */
    static String appendParameters(String url, CookbookListCriteria criteria) {
        StringBuilder builder = urlCriteriaBuilder(url, criteria);
        return builder.toString();
    }

    private static StringBuilder urlCriteriaBuilder(String url, CookbookListCriteria criteria) {
        StringBuilder builder = new StringBuilder(url);
        if (criteria != null) {
            // A "?" is added only when the URL has none yet. That way search URLs that already
            // carry "?q=..." get their extra parameters joined with "&".
            if (!url.contains("?")) {
                builder.append("?");
            }
            // Null values are skipped by appendParam, and items is also skipped when it is 0. For
            // example, user "bob", start 10, items 5 and order null give
            // "...cookbooks?user=bob&start=10&items=5".
            appendParam(builder, "user", criteria.getUser());
            appendParam(builder, "start", criteria.getStart());
            if (criteria.getItems() != 0) {
                appendParam(builder, "items", criteria.getItems());
            }
            appendParam(builder, "order", criteria.getOrder());
        }
        return builder;
    }

    static String appendQueryParam(String url, String term, CookbookListCriteria criteria) {
        StringBuilder stringBuilder = urlCriteriaBuilder(url, criteria);
        // The term is added after the criteria parameters, so it always comes last in the query
        // string.
        appendParam(stringBuilder, "q", term);
        return stringBuilder.toString();
    }

    private static StringBuilder appendParam(StringBuilder builder, String key, Object value) {
        if (value != null) {
            // A "&" is written before every pair except the first one after "?". For example, "x?"
            // plus user=bob gives "x?user=bob", and then start=0 gives "x?user=bob&start=0".
            if (builder.charAt(builder.length() - 1) != '?') {
                builder.append("&");
            }
            builder.append(key).append("=").append(value);
        }
        return builder;
    }

    public String getUniverseUrl() {
        return JOINER.join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_UNIVERSE);
    }

    /**
     * Resolves the base URL from the request, falling back to the configured URL base
     * and then to the servlet context URL.
     * @param request hold the source request from which extract the baseUrl.
     * @return the base URL
     */
    public static String getBaseUrl(HttpServletRequest request) {
        String baseUrl;
        if (request != null) {
            // Only the request-based and config-based branches add a trailing slash. The last
            // fallback returns RepoRequests' URL as it is.
            baseUrl = PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(request));
        } else {
            // Without a request, the configured URL base wins when it is not blank. A blank or
            // whitespace-only setting falls through to the servlet context URL.
            String urlFromConfig = ContextHelper.get().getCentralConfig().getDescriptor().getUrlBase();
            if (StringUtils.isNotBlank(urlFromConfig)) {
                baseUrl = PathUtils.addTrailingSlash(urlFromConfig);
            } else {
                baseUrl = RepoRequests.getServletContextUrl();
            }
        }
        return baseUrl;
    }

    public String getLatestCookbookVersionUrl(String cookbookName) {
        // "versions/latest" is joined as one segment, giving
        // ".../cookbooks/<name>/versions/latest".
        return JOINER.join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS, cookbookName, "versions/latest");
    }

    public String getSearchUrl(String term) {
        // The term is appended unencoded after "?q=".
        return JOINER.join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_SEARCH) + "?q=" + term;
    }


    public String getSearchUrlWithCriteria(String term, CookbookListCriteria criteria) {
        String url = getSearchUrl(term);
        // The search URL already contains "?", so the criteria are added with "&". With null
        // criteria, the search URL comes back unchanged.
        return appendParameters(url, criteria);
    }
}
