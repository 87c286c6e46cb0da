package org.talleto.addon.chef.rest;

/**
 * Chef constants and paths for unified Chef resource.
 *
 */
public interface ChefResourceConstants {
    /**
     * Path for resource.
     */
    public static final String PATH_ROOT = "chef";
    /**
     * These paths are relative to a repository's Chef API root and are joined after the repository
     * key, for example <base>/api/chef/<key>/api/v1/cookbooks.
     */
    public static final String PATH_COOKBOOKS = "api/v1/cookbooks";
    public static final String PATH_UNIVERSE = "universe";
    public static final String PATH_SEARCH = "api/v1/search";

    /**
     * Must match the path template name used in ChefResource.
     */
    public static final String REPO_KEY = "repoKey";

    /**
     * A value of 1 requests asynchronous reindexing. Any other value runs synchronously.
     */
    public static final String PARAM_ASYNC = "async";
}
