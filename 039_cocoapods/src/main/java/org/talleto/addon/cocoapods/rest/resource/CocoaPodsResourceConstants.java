/*
 * Path segments and the parameter name that combine into routes, e.g.
 * 'pods/{repoKey}/index/fetchIndex'.
 */
package org.talleto.addon.cocoapods.rest.resource;

public interface CocoaPodsResourceConstants {
    String PATH_ROOT = "pods";
    String REPO_KEY = "repoKey";

    String PATH_INDEX = "index";
    String PATH_FETCH_INDEX = "fetchIndex";
    String PATH_PUSH_INDEX = "pushSpec";
    String PATH_MODIFY_INDEX = "modifySpec";
    String PATH_PODS = "pod";
}
