/*
 * Contract for the npm REST operations a repository handler serves. Each operation takes the
 * target repo and the request context; all but search return a complete JAX-RS Response, and
 * search returns a stream of results for the caller to render.
 */
package org.jalrenor.repomd.npm.rest.handler;

import java.util.stream.Stream;

import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.npm.NpmWorkContext;
import org.jalrenor.repomd.npm.rest.NpmRequestContext;
import org.jalrenor.repomd.npm.search.SearchResultsHelper;

public interface NpmRepoHandler {

    Response getPackageMetadata(Repo<NpmWorkContext> repo, String packageName, NpmRequestContext context,
            boolean fullMetadata);

    /**
     * versionOrTag may be either a concrete version or a dist-tag name.
     */
    Response getVersionMetadata(Repo<NpmWorkContext> repo, String packageName, String versionOrTag,
            NpmRequestContext context);

    Response getTags(Repo<NpmWorkContext> repo, String packageName, NpmRequestContext context);

    Response download(Repo<NpmWorkContext> repo, String filePathOrFileName, NpmRequestContext context);

    Response putOrUpdatePackage(Repo<NpmWorkContext> repo, String packageName, NpmRequestContext context);

    Response attachTag(Repo<NpmWorkContext> repo, String packageName, NpmRequestContext context, String tag);

    Response detachTag(Repo<NpmWorkContext> repo, String packageName, NpmRequestContext context, String tag);

    Response deleteVersion(Repo<NpmWorkContext> repo, String name, String filename, NpmRequestContext context);

    /**
     * Addresses the whole package, whereas deleteVersion narrows the deletion to files found by
     * name and filename.
     */
    Response deletePackage(Repo<NpmWorkContext> repo, String name, NpmRequestContext requestContext);

    Stream<SearchResultsHelper.NewSearch> search(Repo<NpmWorkContext> repo, String text, Integer size,
            NpmRequestContext context);
}
