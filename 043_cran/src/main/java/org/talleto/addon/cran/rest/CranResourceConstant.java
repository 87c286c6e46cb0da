/*
 * Names for the REST path root and the request parameters that CranResource binds.
 */
package org.talleto.addon.cran.rest;

public interface CranResourceConstant {
        String PATH_ROOT = "cran";
        String REPO_KEY = "repoKey";
        String PARAM_ASYNC = "async";

}
