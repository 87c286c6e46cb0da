/*
 * Names the REST root path, the repository key parameter and the async flag.
 */
package org.talleto.addon.composer.rest;

public interface ComposerResourceConstants {
    String PATH_ROOT = "composer";
    String REPO_KEY = "repoKey";
    String PARAM_ASYNC = "async";
}
