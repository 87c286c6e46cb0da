package org.jalrenor.repomd.go.rest.handler;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.rest.GoRequestContext;

/**
 * Per-repository behaviour behind the Go REST endpoints; each method returns a complete response,
 * including error statuses.
 */
public interface GoRepoHandler {

    /**
     * Downloads a certain zip file of version
     *
     * @param repo        The repo data
     * @param name        the go module (or ext) name
     * @param version     the version string
     * @param context     the request context
     * @return response with the data or error
     */
    Response pullVersion(Repo<GoWorkContext> repo, String name, String version, GoRequestContext context);

    /**
     * List all the versions of a given package
     *
     * @param repo the repo data
     * @param name the module name
     * @param context the request context
     * @return response with version list
     */
    Response listProjectVersions(Repo<GoWorkContext> repo, String name, GoRequestContext context);

    /**
     * Returns version info entry (version, creation time)
     *
     * @param repo        the repo data
     * @param name        the go module (or ext) name
     * @param version     the version string
     * @param context     the request context
     * @return response with the version info
     */
    Response versionInfo(Repo<GoWorkContext> repo, String name, String version, GoRequestContext context);

    /**
     * Return the go mod file
     */
    Response pullMod(Repo<GoWorkContext> repo, String name, String version, GoRequestContext context);

    /**
     * Add or update a Go package
     */
    Response putOrUpdatePackage(Repo<GoWorkContext> repo, GoRequestContext context, String filePath);

    /**
     * List the latest version of a given Go package
     */
    Response latestProjectVersion(Repo<GoWorkContext> repo, String name, GoRequestContext context);

    /**
     * Checksum database support is off by default. Implementations that do not override these
     * methods answer 404 for lookups and tiles.
     */
    default boolean isGoSumDbSupported(String repoKey) {
        return false;
    }

    default Response lookupGoSumDb(String repoKey, String projectName, String version) {
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    default Response goSumDbTile(String repoKey, String tile) {
        return Response.status(Response.Status.NOT_FOUND).build();
    }
}
