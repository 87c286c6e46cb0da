package org.talleto.addon.chef.util;

import javax.annotation.Nonnull;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.chef.ChefCookbooksProvider;
import org.jalrenor.repomd.chef.ChefWorkContext;

/**
 * Contains constants and utility methods for Chef Repository Artifactory cache
 *
 */
public class ChefCacheUtils {

    /**
     * Artifactory cache name
     */
    private static final String CACHE_DIR = ".chef";

    /**
     * The name of the local universe metadata JSON file.
     */
    public static final String UNIVERSE_CACHE = CACHE_DIR + "/universe.json";

    public static final String COOKBOOKS_CACHE = CACHE_DIR + "/cookbooks.json";

    /**
     * Example: "nginx" gives .chef/nginx/nginx.json.
     */
    public static String getCookbookCache(@Nonnull String cookbookName) {
        return CACHE_DIR + "/" + cookbookName + "/" + cookbookName + ".json";
    }

    public static String getCookbookVersionCache(@Nonnull String cookbookName, @Nonnull String cookbookVersion) {
        // Dots in the version become underscores, so ("nginx", "1.2.0") gives
        // .chef/nginx/nginx_1_2_0.json.
        String cookbookVersionEscaped = cookbookVersion.replace('.', '_');
        return CACHE_DIR + "/" + cookbookName + "/" + cookbookName + "_" + cookbookVersionEscaped + ".json";
    }

    /**
     * Returns true if path is a Chef metadata JSON file under the .chef cache directory.
     *
     * @param path repo path
     * @return true if the path is Chef metadata
     */
    public static boolean isMetadata(@Nonnull String path) {
        // Every cache path built by this class starts with .chef and ends with .json, so all of
        // them match here.
        return path.startsWith(CACHE_DIR) && path.endsWith(".json");
    }

    public static ChefCookbooksProvider getCookbooksProvider(Repo<ChefWorkContext> chefRepo) {
        return chefRepo.getWorkContext().getCookbooksProvider();
    }
}
