/*
 * Path parameter names that match the {…} placeholders in ConanV2Resource routes (for example,
 * USER is "username"), plus public names for path segments and authentication endpoints.
 */
package org.jalrenor.repomd.conan.v2.rest;

public abstract class ConanResourceConstants {

    static final String PACKAGE_NAME = "packageName";
    static final String VERSION = "version";
    static final String USER = "username";
    static final String CHANNEL = "channel";
    static final String R_REV = "rRev";
    static final String P_REV = "pRev";
    static final String PACKAGE_ID = "packageId";
    static final String PACKAGE_FILE_PATH = "packageFilePath";
    public static final String REVISIONS = "revisions";
    public static final String PACKAGES = "packages";
    public static final String FILES = "files";
    public static final String SEARCH = "search";
    public static final String LATEST = "latest";

    public static final String AUTHENTICATE = "authenticate";
    public static final String CHECK_CREDENTIALS = "check_credentials";

    /**
     * The class is abstract and its constructor is package-private, so it cannot be instantiated
     * directly and only classes in the same package can extend it.
     */
    ConanResourceConstants() {
    }
}
