/*
 * Contract for serving VCS REST calls. It lists the refs, tags and branches of a user or
 * organization repository, and downloads archives or single files by tag, branch or commit. Every
 * call returns a JAX-RS Response.
 */
package org.talleto.addon.vcs.rest;

import javax.annotation.Nullable;
import javax.ws.rs.core.Response;

import org.talleto.addon.vcs.VcsDownloadType;

public interface VcsHandler {

    Response getRefs(String repoKey, String userOrg, String repo);

    Response getTags(String repoKey, String userOrg, String repo);

    Response getBranches(String repoKey, String userOrg, String repo);

    Response downloadTag(final String repoKey, String userOrg, String repo, String tagName, String properties,
            String fileExt, String filepath);

    /**
     * branchName may be null; downloadType names the kind of download.
     */
    Response downloadCommit(final String repoKey, @Nullable String branchName, String userOrg, String repo,
            String commit, String properties, String fileExt, VcsDownloadType downloadType);

    /**
     * tagName and commit are nullable, next to the required branchName.
     */
    Response downloadBranch(final String repoKey, @Nullable String tagName, @Nullable String commit,
            String userOrg, String repo, String branchName, String properties,
            String fileExt, String filepath);

    Response downloadVcsFile(final String repoKey, String userOrg, String repo, String vcsName, String properties,
            String fileExt, String filepath, boolean isBranch);
}
