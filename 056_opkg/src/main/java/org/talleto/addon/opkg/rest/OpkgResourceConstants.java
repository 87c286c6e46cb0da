package org.talleto.addon.opkg.rest;

/**
 * Keeps common constants for Opkg resource.
 *
 */
public interface OpkgResourceConstants {
    // root path for all Opkg related endpoints
    String PATH_ROOT = "opkg";

    // path param for repo key
    String REPO_KEY = "repoKey";

    // indication if the recalculation should run async or not
    String PARAM_ASYNC = "async";

    // indication if the recalculation should write properties or not
    String PARAM_WRITE_PROPS = "writeProps";
}
