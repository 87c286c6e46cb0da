/*
 * Maps the repository path prefix of each CRAN package area to the archive extension its packages
 * use.
 */
package org.jalrenor.repomd.cran.utils;

public enum CranPackagesType {
    SOURCE("src/contrib", ".tar.gz"),
    MACOS_BINARY("bin/macosx", ".tgz"),
    WINDOWS_BINARY("bin/windows", ".zip"),
    BINARY_DEFAULT("bin/", ".tgz");


    private String path;
    private String extension;

    CranPackagesType(String path, String extension){
        this.path = path;
        this.extension = extension;
    }

    public String getExtension(){
        return extension;
    }

    public String getPath(){
        return path;
    }

    /**
     * Checks prefixes in declaration order and returns the first match, so bin/macosx and
     * bin/windows are tested before the catch-all "bin/"; a path that matches none returns an
     * empty string.
     */
    public static String getExtensionByPath(String path){
        for(CranPackagesType val : values()){
            if(path.startsWith(val.path)) return val.extension;
        }
        return "";
    }
}
