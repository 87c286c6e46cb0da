package org.talleto.addon.vcs.rest;

import java.io.IOException;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.vcs.VcsDownloadType;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles the REST API for the VCS information.
 */
@Component
@Scope(value = "prototype")
@Path("vcs")
@RolesAllowed({"admin", "user"})
public class VcsResource {
    // Each endpoint path starts with the action and then repoKey, the order VcsRemoteInterceptor
    // rewrites outgoing paths into.
    private static final Logger log = LoggerFactory.getLogger(VcsResource.class);
    @Autowired
    private VcsRemoteHandler vcsRemoteHandler;
    @Autowired
    private DownloadService downloadService;

    /**
     * Gets the refs information for the provided owner and repo
     *
     * @param repoKey     VCS remote repository key
     * @param userOrg VCS user or organization
     * @param repo    VCS repository name
     */
    @GET
    @Path("refs/{repoKey}/{userOrg}/{repo}")
    public Response getRefs(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo) {

        // Listing endpoints delegate unchanged; repoKey is not looked up here.
        return vcsRemoteHandler.getRefs(repoKey, userOrg, repo);
    }

    /**
     * Gets the tags for the provided user/organizarion and repo
     *
     * @param repoKey     VCS remote repository key
     * @param userOrg VCS user or organization
     * @param repo    VCS repository name
     */
    @GET
    @Path("tags/{repoKey}/{userOrg}/{repo}")
    public Response getTags(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo) {

        return vcsRemoteHandler.getTags(repoKey, userOrg, repo);
    }

    /**
     * Gets the branches for the provided owner and repo
     *
     * @param repoKey     VCS remote repository key
     * @param userOrg VCS user or organization
     * @param repo    VCS repository name
     */
    @GET
    @Path("branches/{repoKey}/{userOrg}/{repo}")
    public Response getBranches(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo) {

        return vcsRemoteHandler.getBranches(repoKey, userOrg, repo);
    }

    /**
     * Downloads a VCS repository files that represent the provided tag name
     *
     * @param repoKey     VCS remote repository key
     * @param userOrg VCS user or organization
     * @param repo    VCS repository name
     * @param tagName VCS tag name to download
     */
    @GET
    @Path("downloadTag/{repoKey}/{userOrg}/{repo}/{tagName: .+}")
    public Response downloadTag(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo,
            @PathParam("tagName") String tagName,
            @DefaultValue("") @QueryParam("properties") String properties,
            @DefaultValue("tar.gz") @QueryParam("ext") String fileExt
    ) {
        // The text after the last '!' is a file inside the tag. E.g. "v1.0!src/a.txt" gives tag
        // "v1.0" and filepath "src/a.txt", and "a!b!c" gives tag "a!b". Without '!', filepath is
        // empty and tagName stays whole.
        String filepath = StringUtils.substringAfterLast(tagName, "!");
        // A blank part after '!' leaves the '!' in the tag name, and the blank filepath is passed
        // on.
        if (StringUtils.isNotBlank(filepath)) {
            tagName = StringUtils.substringBeforeLast(tagName, "!");
            log.debug("Using tag name '{}' with internal filepath '{}'", tagName, filepath);
        }
        return vcsRemoteHandler.downloadTag(repoKey, userOrg, repo, tagName, properties, fileExt, filepath);
    }

    /**
     * Downloads a VCS repository files that represent the provided commit name
     *
     * @param repoKey     remote repository key
     * @param userOrg user or organization
     * @param repo    repository name
     * @param commit commit name to download
     */
    @GET
    @Path("downloadCommit/{repoKey}/{userOrg}/{repo}/{commit: .+}")
    public Response downloadCommit(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo,
            @PathParam("commit") String commit,
            @DefaultValue("") @QueryParam("properties") String properties,
            @DefaultValue("tar.gz") @QueryParam("ext") String fileExt
    ) {
        // Commits are not split on '!'; the branch is null and the type is COMMIT.
        return vcsRemoteHandler.downloadCommit(repoKey, null, userOrg, repo, commit, properties, fileExt, VcsDownloadType.COMMIT);
    }

    /**
     * Downloads a VCS repository files that represent the provided tag name
     *
     * @param repoKey     VCS remote repository key
     * @param userOrg VCS user or organization
     * @param repo    VCS repository name
     * @param tagName VCS tag name to download
     */
    @GET
    @Path("downloadTagFile/{repoKey}/{userOrg}/{repo}/{tagName: .+}")
    public Response downloadTagFile(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo,
            @PathParam("tagName") String tagName,
            @DefaultValue("") @QueryParam("properties") String properties) {
        // Same '!' split as downloadTag.
        String filepath = StringUtils.substringAfterLast(tagName, "!");
        if (StringUtils.isNotBlank(filepath)) {
            tagName = StringUtils.substringBeforeLast(tagName, "!");
            log.debug("Using tag name '{}' with internal filepath '{}'", tagName, filepath);
        }
        // File variants always ask for zip; there is no ext parameter.
        return vcsRemoteHandler.downloadTagFile(repoKey, userOrg, repo, tagName, properties, "zip", filepath);
    }

    /**
     * Downloads an archive file that represent the provided release name
     *
     * @param repoKey     VCS remote repository key
     * @param userOrg VCS user or organization
     * @param repo    VCS repository name
     * @param releaseName VCS release name to download
     */
    @GET
    @Path("downloadRelease/{repoKey}/{userOrg}/{repo}/{releaseName: .+}")
    public Response downloadRelease(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo,
            @PathParam("releaseName") String releaseName,
            @DefaultValue("") @QueryParam("properties") String properties,
            @DefaultValue("tar.gz") @QueryParam("ext") String fileExt) {
        // Release names are passed whole, with no '!' split.
        return vcsRemoteHandler.downloadRelease(repoKey, userOrg, repo, releaseName, properties, fileExt);
    }

    /**
     * Downloads a VCS repository files that represent the provided branch name
     *
     * @param repoKey        VCS remote repository key
     * @param userOrg    VCS user or organization
     * @param repo       VCS repository name
     * @param branchName VCS branch name to download
     */
    @GET
    @Path("downloadBranch/{repoKey}/{userOrg}/{repo}/{branchName: .+}")
    public Response downloadBranch(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo,
            @PathParam("branchName") String branchName,
            @DefaultValue("") @QueryParam("properties") String properties,
            @DefaultValue("tar.gz") @QueryParam("ext") String fileExt
    ) {
        // Same '!' split as downloadTag. E.g. "main!README.md" gives branch "main" and filepath
        // "README.md".
        String filepath = StringUtils.substringAfterLast(branchName, "!");
        if (StringUtils.isNotBlank(filepath)) {
            branchName = StringUtils.substringBeforeLast(branchName, "!");
            log.debug("Using branch name '{}' with internal filepath '{}'", branchName, filepath);
        }
        // Plain branch download, with no tag and no commit.
        return vcsRemoteHandler.downloadBranch(repoKey, null, null, userOrg, repo, branchName, properties, fileExt, filepath);
    }

    /**
     * Downloads a VCS repository files that represent the provided branch name
     *
     * @param repoKey        VCS remote repository key
     * @param userOrg    VCS user or organization
     * @param repo       VCS repository name
     * @param branchName VCS branch name to download
     */
    @GET
    @Path("downloadBranchFile/{repoKey}/{userOrg}/{repo}/{branchName: .+}")
    public Response downloadBranchFile(
            @PathParam("repoKey") String repoKey,
            @PathParam("userOrg") String userOrg,
            @PathParam("repo") String repo,
            @PathParam("branchName") String branchName,
            @DefaultValue("") @QueryParam("properties") String properties) {
        // Same split; the result is always requested as zip.
        String filepath = StringUtils.substringAfterLast(branchName, "!");
        if (StringUtils.isNotBlank(filepath)) {
            branchName = StringUtils.substringBeforeLast(branchName, "!");
            log.debug("Using branch name '{}' with internal filepath '{}'", branchName, filepath);
        }
        return vcsRemoteHandler.downloadBranchFile(repoKey, userOrg, repo, branchName, properties, "zip", filepath);
    }

    // Catch-all for any other path. JAX-RS prefers templates with more literal characters, so the
    // action-prefixed paths above win over this one. Serves the file from repoKey with redirects
    // enabled.
    @GET
    @Path("{repoKey}/{filepath: .+}")
    public Response downloadFile(@PathParam("repoKey") String repoKey,
            @PathParam("filepath") String filepath) {
        RepoPath fileRepoPath = RepoPathFactory.create(repoKey, filepath);
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(fileRepoPath);
        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        try {
            downloadService.process(req, res);
            res.flush();
            return res.build();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        // An IOException is logged and answered with 500 Internal Server Error.
        return Response.serverError().build();
    }

    // A GET on a bare repo key always answers 200 with no body, without looking up the key.
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    @Path("{repoKey}")
    public Response repoInfo(
            @PathParam("repoKey") String repoKey) {

        log.debug("Responding with OK for root repo GET request");
        return Response.ok().build();
    }

}
