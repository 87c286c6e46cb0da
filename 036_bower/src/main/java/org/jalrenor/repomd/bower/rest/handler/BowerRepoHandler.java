// Stand-in for the maker's Bower repository-metadata library: what a local, remote or virtual Bower repository answers.
package org.jalrenor.repomd.bower.rest.handler;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.bower.BowerWorkContext;
import org.jalrenor.repomd.bower.rest.BowerRequestContext;

/**
 * BowerSubResource hands each route's call here, together with the repository it serves. Each
 * method builds the whole HTTP answer, status and body included, so implementations report
 * failures as responses such as 404 or 400.
 */
public interface BowerRepoHandler {

    /**
     * The local implementation takes "*" as the version to mean the newest stored version.
     */
    Response gitFetchPackage(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo, String version,
            BowerRequestContext context);

    Response gitRefs(Repo<BowerWorkContext> repo, String gitOrg, String gitRepo);

    Response downloadTag(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
            String tagName);

    Response downloadBranch(Repo<BowerWorkContext> repo, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
            String branchName);

    Response packageInfo(Repo<BowerWorkContext> repo, String packageName);

    Response register(Repo<BowerWorkContext> repo, String name, String url);

    Response search(Repo<BowerWorkContext> repo, String searchString);

    Response download(Repo<BowerWorkContext> repo, String filename, BowerRequestContext context);
}
