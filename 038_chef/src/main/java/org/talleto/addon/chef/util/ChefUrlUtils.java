package org.talleto.addon.chef.util;

import com.google.common.base.Joiner;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.chef.rest.ChefResourceConstants;
import org.talleto.api.context.ContextHelper;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.request.RepoRequests;
import org.talleto.util.HttpUtils;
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
public class ChefUrlUtils {
    private String baseUrl;
    private String repo;

    private static final String CHEF_API = "api/chef";

    /**
     * Unlike ChefRepoUrlUtils, the repository key is used as given, and a "-cache" suffix is not
     * stripped.
     */
    public ChefUrlUtils(String baseUrl, String repo) {
        this.baseUrl = PathUtils.trimTrailingSlashes(baseUrl);
        this.repo = repo;
    }

    public String getCookbookUrl(String name) {
        return Joiner.on("/").join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS, name);
    }

    /**
     * Dots in the version become underscores in the URL, so "1.2.0" becomes "1_2_0". This matches
     * the escaping in ChefCacheUtils.getCookbookVersionCache.
     */
    public String getCookbookVersionUrl(String name, String version) {
        String escapedVersion = version.replace(".", "_");
        return Joiner.on("/")
                .join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS, name, "versions", escapedVersion);
    }

    /**
     * Uses the repository recorded on the AQL item, not this.repo.
     */
    public String getUrlToArtifact(AqlItem item) {
        return Joiner.on("/").join(baseUrl, item.getRepo(), item.getPath(), item.getName());
    }

    public String getCookbooksUrl() {
        return Joiner.on("/").join(baseUrl, CHEF_API, repo, ChefResourceConstants.PATH_COOKBOOKS);
    }

    /**
     * Resolves the base URL from the request, falling back to the configured URL base
     * and then to the servlet context URL.
     * @param request hold the source request from which extract the baseUrl.
     * @return the base URL
     */
    public static String getBaseUrl(HttpServletRequest request) {
        // The request wins when present. Otherwise the configured URL base is used, then the
        // servlet context URL. Only the first two branches add a trailing slash here.
        String baseUrl;
        if (request != null) {
            baseUrl = PathUtils.addTrailingSlash(HttpUtils.getServletContextUrl(request));
        } else {
            String urlFromConfig = ContextHelper.get().getCentralConfig().getDescriptor().getUrlBase();
            if (StringUtils.isNotBlank(urlFromConfig)) {
                baseUrl = PathUtils.addTrailingSlash(urlFromConfig);
            } else {
                baseUrl = RepoRequests.getServletContextUrl();
            }
        }
        return baseUrl;
    }

}
