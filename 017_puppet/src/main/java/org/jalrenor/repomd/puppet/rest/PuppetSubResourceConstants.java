/*
 * Holds the query and path parameter names that PuppetSubResource binds with QueryParam and
 * PathParam, so changing a value here changes the request parameter that endpoint expects. The
 * private constructor and abstract modifier prevent instantiation.
 */
package org.jalrenor.repomd.puppet.rest;

@SuppressWarnings("unused")
public abstract class PuppetSubResourceConstants {

    public static final String QUERY = "query";
    public static final String MODULE = "module";
    public static final String RELEASE = "release";
    public static final String LIMIT = "limit";
    public static final String OFFSET = "offset";
    public static final String MODULE_GROUPS = "module_groups";
    public static final String FILENAME = "filename";

    private PuppetSubResourceConstants() {
    }
}
