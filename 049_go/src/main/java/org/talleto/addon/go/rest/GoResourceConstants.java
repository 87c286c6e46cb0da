package org.talleto.addon.go.rest;

public interface GoResourceConstants {

    /**
     * The path of the go plugin root endpoint
     */
    String PATH_ROOT = "go";

    /**
     * Key of the go repository
     */
    String REPO_KEY = "repoKey";

    String ANONYMOUS = "anonymous";

    /**
     * Header name carrying the Go registry API version.
     */
    String GO_REGISTRY_API_VERSION = "X-Go-Registry-API-Version";

}
