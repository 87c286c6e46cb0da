/*
 * Builds the URLs handed out to Chef clients. Implementations supply the base API URL and the
 * cookbook and version URLs. The default methods derive the download URL and move foreign URLs
 * onto the base API URL by keeping only what follows "api/v1".
 */
package org.jalrenor.repomd.chef.util;

import com.google.common.base.Joiner;

import org.jalrenor.repomd.chef.model.CookbookListCriteria;
import org.jalrenor.repomd.util.PathUtils;

public interface ChefUrlUtils {

    Joiner JOINER = Joiner.on("/");

    String getCookbooksUrl();

    /**
     * get the URL to Request a Cookbook list
     */
    String getCookbooksUrl(CookbookListCriteria listCriteria);

    String getCookbookUrl(String name);

    String getCookbookVersionUrl(String name, String version);

    /**
     * Appends one segment, so a version URL U becomes U/download.
     */
    default String getDownloadCookbookVersionUrl(String name, String version) {
        return JOINER.join(getCookbookVersionUrl(name, version), "download");
    }

    String getChefApiURL();

    default String changeChefApiURL(final String url) {
        //get the index of api/v1 and replace everything before it with the Chef API URL
        String newUrl = url;
        if (url != null) {
            String firstTokenAfterBaseUrl = "api/v1";
            int beginIndex = url.indexOf(firstTokenAfterBaseUrl);
            if (beginIndex >= 0) {
                int indexAfterToken = (beginIndex + firstTokenAfterBaseUrl.length()) +1;
                int urlLength = url.length();
                if (indexAfterToken >urlLength) {
                    indexAfterToken=urlLength;
                }
                String pathAfterBaseUrl = url.substring(indexAfterToken, urlLength);

                newUrl = JOINER.join(getChefApiURL(), pathAfterBaseUrl);
                newUrl = PathUtils.trimTrailingSlashes(newUrl);
            }
        }
        return newUrl;
    }
}
