package org.jalrenor.repomd.cocoapods.util;

import org.apache.commons.lang.StringUtils;

public abstract class CocoaPodsUtils {

    public static final String PODSPEC = ".podspec";
    public static final String PODSPEC_JSON = ".podspec.json";

    private CocoaPodsUtils() {
    }

    /**
     * True when the file name ends with the given podspec extension (.podspec or .podspec.json).
     */
    public static boolean isPodspecType(String fileName, String extension) {
        return fileName != null && fileName.endsWith(extension);
    }

    public static boolean isPodspec(String fileName) {
        return isPodspecType(fileName, PODSPEC) || isPodspecType(fileName, PODSPEC_JSON);
    }

    /**
     * The organisation and repository of a git URL, e.g. https://host/org/Foo.git gives {org, Foo}; null when the URL
     * has less than two path elements.
     */
    public static String[] gitOrgAndRepo(String gitUrl) {
        String url = StringUtils.removeEnd(StringUtils.removeEnd(gitUrl.trim(), "/"), ".git");
        // scp-like URLs: git@host:org/repo
        url = url.replaceFirst("^[^/]*@([^:/]+):", "$1/");
        String[] parts = url.split("/");
        if (parts.length < 2 || StringUtils.isBlank(parts[parts.length - 2])) {
            return null;
        }
        return new String[]{parts[parts.length - 2], parts[parts.length - 1]};
    }
}
