/*
 * Shares the REST root path and the repository key parameter name with BowerResource.
 */
package org.talleto.addon.bower.rest;

public interface BowerResourceConstants {
    String PATH_ROOT = "bower";
    String REPO_KEY = "repoKey";
}
