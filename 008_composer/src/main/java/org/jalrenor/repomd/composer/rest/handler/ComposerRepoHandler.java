/*
 * Operations behind each Composer REST route. Each method receives the target repository and the
 * request context and returns a complete JAX-RS response, so the implementation chooses the
 * status, headers and body.
 */
package org.jalrenor.repomd.composer.rest.handler;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.composer.context.ComposerWorkContext;
import org.jalrenor.repomd.composer.rest.ComposerRequestContext;

public interface ComposerRepoHandler {
    Response downloadPackage(Repo<ComposerWorkContext> repo, String path, ComposerRequestContext context);

    /**
     * The type is the archive format captured from the URL and may be an empty string.
     */
    Response downloadVcsPackage(Repo<ComposerWorkContext> repo, String user, String packageRepo, String type,
            String checksum,
            ComposerRequestContext context);

    Response getRootMetadata(Repo<ComposerWorkContext> repo, ComposerRequestContext context);

    Response getPackageMetadata(Repo<ComposerWorkContext> repo, String namespace, String packageName,
            ComposerRequestContext context);

    Response search(Repo<ComposerWorkContext> repo, String query, String type, int page,
            ComposerRequestContext context);
}
