/*
 * Shared path names and parameter key for the PyPI REST annotations.
 */
package org.talleto.addon.pypi.rest;

public interface PypiResourceConstants {

    String PATH_ROOT = "pypi";

    String REPO_KEY = "repoKey";

    String PACKAGES_RESOURCE = "packages";
}
