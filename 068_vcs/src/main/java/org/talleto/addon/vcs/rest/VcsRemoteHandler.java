/*
 * Serves REST requests against a remote repository that has a Git VCS configuration: it lists
 * refs, tags and branches, and downloads tag, branch, commit or release archives or single files
 * from them. A request first resolves the repository's Git configuration with getGitConfig. Most
 * requests then fetch and parse the remote git refs through fetchGitRefsStream and GitRefsParser,
 * so that a ref name or commit id resolves to a GitRef. Each download builds a local RepoPath
 * where the archive is cached and a remote URL built from the configuration, and fetchResource
 * passes both to the DownloadService. When a download fails, the Stash and old-Stash providers get
 * one retry with the other provider, and single-file downloads fall back to extracting the file
 * from the zip archive.
 */
package org.talleto.addon.vcs.rest;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.talleto.addon.vcs.VcsDownloadType;
import org.talleto.addon.vcs.model.git.GitRef;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.addon.vcs.model.git.parser.GitRefsParser;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.VcsConfiguration;
import org.talleto.descriptor.repo.VcsGitConfiguration;
import org.talleto.descriptor.repo.vcs.VcsGitProvider;
import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.common.exception.RestException;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.HttpUtils;
import org.talleto.util.InternalStringUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VcsRemoteHandler implements VcsHandler {
    private static final Logger log = LoggerFactory.getLogger( VcsRemoteHandler.class );

    /**
     * Resolves remote repository descriptors and repositories, and opens resource streams for the
     * refs lookup; the provider fallback also uses it to evict cached tarballs.
     */
    @Autowired
    private InternalRepositoryService repoService;

    /**
     * Runs the internal download requests built in fetchResource and writes the result into a
     * JerseyArtifactoryResponse.
     */
    @Autowired
    private DownloadService downloadService;

    @Override
    public Response getRefs(String repoKey, String userOrg, String repo) {
        VcsGitConfiguration gitConfig = getGitConfig(repoKey);
        // A null download path caches the refs at org/repo/gitrefs; the raw stream becomes the
        // entity unparsed and no media type is set.
        InputStream stream = fetchGitRefsStream(repoKey, null, userOrg, repo, gitConfig.getProvider(),null);
        return Response.ok().entity( stream ).build();
    }

    @Override
    public Response getTags(String repoKey, String userOrg, String repo) {
        VcsGitConfiguration gitConfig = getGitConfig(repoKey);
        GitRefs gitRefs = fetchGitRefs(repoKey, null, userOrg, repo, gitConfig.getProvider());
        // Only the tags set of the parsed refs is returned, serialized as JSON.
        return Response.ok().entity(gitRefs.tags).type( MediaType.APPLICATION_JSON_TYPE ).build();
    }

    @Override
    public Response getBranches(String repoKey, String userOrg, String repo) {
        VcsGitConfiguration gitConfig = getGitConfig(repoKey);
        GitRefs gitRefs = fetchGitRefs(repoKey, null, userOrg, repo, gitConfig.getProvider());
        return Response.ok().entity(gitRefs.branches).type( MediaType.APPLICATION_JSON_TYPE ).build();
    }

    @Override
    public Response downloadTag(String repoKey, final String userOrg, String repo, final String tagName, String properties,
            String fileExt, String filepath) {
        // Subpath extraction works only inside zip archives, so a non-blank filepath with any
        // other extension gets a 400 before any remote call; a blank filepath is accepted with any
        // extension.
        if (StringUtils.isNotBlank(filepath) && !StringUtils.equals(fileExt, "zip")) {
            String message = "Subpath downloading is allowed on zip resources only.";
            log.warn(message);
            throw new BadRequestException(message);
        }
        final VcsGitConfiguration gitConfig = getGitConfig(repoKey);
        GitRefs gitRefs = fetchGitRefs(repoKey, null, userOrg, repo, gitConfig.getProvider());
        // tagName may be either a tag name or a commit id, since findGitRef matches both; a
        // missing ref throws NotFoundException here.
        GitRef foundTag = findGitRef(gitRefs.tags, tagName);
        RepoPath tarballRepoPath = tarballRepoPath(repoKey, userOrg, repo, fileExt, foundTag, properties);
        // The URL uses the resolved foundTag.name rather than the input, so a commit id given by
        // the caller becomes the tag's name.
        String downloadUrl = gitConfig.buildRepositoryDownloadUrl(userOrg, repo, foundTag.name, fileExt);
        try {
            return fetchResource(tarballRepoPath, downloadUrl, filepath, VcsDownloadType.TAG, gitConfig.getProvider());
        } catch (RestException e) {
            log.debug("Download tag for {}:{}:{} failed. ", repoKey, repo, tagName, e);
            return handleDownloadArchiveFallback(repoKey, userOrg, repo, fileExt, filepath, gitConfig, foundTag.name,
                    tarballRepoPath, VcsDownloadType.TAG, e);
        }
    }

    @Override
    public Response downloadCommit(String repoKey, @Nullable String downloadPath, String userOrg, String repo, String commitId,
            String properties, String fileExt, VcsDownloadType vcsDownloadType) {
        // without an explicit download path the tarball is stored under the commits folder
        final RepoPath tarballPath;
        // Example: org "acme", repo "lib", commit "abc123", ext "zip", properties "a=1" give
        // acme/lib/commits/abc123/lib-abc123.zip;a=1.
        if (StringUtils.isBlank(downloadPath)) {
            String propsQuery = StringUtils.isNotBlank(properties) ? ";" + properties : "";
            tarballPath = RepoPathFactory.create(repoKey, Joiner.on("/").join(
                    userOrg, repo, "commits", commitId, repo + "-" + commitId + "." + fileExt) + propsQuery);
        } else {
            tarballPath = RepoPathFactory.create(repoKey, downloadPath);
        }
        VcsGitConfiguration gitConfig = getGitConfig(repoKey);
        String downloadUrl;
        // The composer URL puts the extension first (ext/org/repo/commit); for the ARTIFACTORY
        // provider fetchResource prefixes it with "vcs-dists/". Commits are never checked against
        // the refs list.
        if (VcsDownloadType.COMPOSER.equals(vcsDownloadType)){
            downloadUrl = Joiner.on("/").join(fileExt,userOrg, repo, commitId);
        } else {
            downloadUrl = gitConfig.buildRepositoryDownloadUrl(userOrg, repo, commitId, fileExt);
        }try {
            return fetchResource(tarballPath, downloadUrl, null, vcsDownloadType, gitConfig.getProvider());
        } catch (RestException e) {
            log.debug("Download commit for " + repoKey + ":" + repo + ":" + commitId + " failed. ", e);
            return handleDownloadArchiveFallback(repoKey, userOrg, repo, fileExt, null, gitConfig, commitId,
                    tarballPath, vcsDownloadType, e);
        }
    }

    @Override
    public Response downloadBranch(String repoKey, @Nullable String downloadPath,@Nullable String refsDownloadPath,String userOrg, String repo,
            final String branchName, String properties, String fileExt, String filepath) {
        if (StringUtils.isNotBlank(filepath) && !StringUtils.equals(fileExt, "zip")) {
            String message = "Subpath downloading is allowed on zip resources only.";
            log.warn(message);
            throw new BadRequestException(message);
        }
        final VcsGitConfiguration gitConfig = getGitConfig(repoKey);
        // refsDownloadPath lets the caller cache the refs at a path other than org/repo/gitrefs.
        GitRefs gitRefs = fetchGitRefs(repoKey, refsDownloadPath, userOrg, repo, gitConfig.getProvider());
        GitRef foundBranch = findGitRef(gitRefs.branches, branchName);
        // A non-blank downloadPath replaces the default branches layout entirely.
        RepoPath tarballRepoPath = getTarballPath(repoKey, downloadPath, userOrg, repo, properties, fileExt, foundBranch);
        String downloadUrl = gitConfig.buildRepositoryDownloadUrl(userOrg, repo, foundBranch.name, fileExt);
        try {
            return fetchResource(tarballRepoPath, downloadUrl, filepath, VcsDownloadType.BRANCH, gitConfig.getProvider());
        } catch (RestException e) {
            log.debug("Download branch for " + repoKey + ":" + repo + ":" + branchName + " failed. ", e);
            return handleDownloadArchiveFallback(repoKey, userOrg, repo, fileExt, filepath, gitConfig, foundBranch.name,
                    tarballRepoPath, VcsDownloadType.BRANCH, e);
        }
    }

    /**
     * STASH and OLDSTASH swap with each other for a single retry; every other provider rethrows
     * the original exception. If the retry itself throws, that exception propagates and the
     * original is lost.
     */
    private Response handleDownloadArchiveFallback(String repoKey, String userOrg, String repo, String fileExt, String filepath,
            VcsGitConfiguration gitConfig, String foundRef, RepoPath tarballRepoPath, VcsDownloadType downloadType, RestException e) {
        VcsGitProvider provider = gitConfig.getProvider();
        switch (provider) {
            case STASH:
                return handleDownloadArchiveBitBucketFallback(repoKey, userOrg, repo, fileExt, filepath, gitConfig,
                        foundRef, tarballRepoPath, provider, VcsGitProvider.OLDSTASH, downloadType);
            case OLDSTASH:
                return handleDownloadArchiveBitBucketFallback(repoKey, userOrg, repo, fileExt, filepath, gitConfig,
                        foundRef, tarballRepoPath, provider, VcsGitProvider.STASH, downloadType);
            default:
                throw e;
        }
    }

    /**
     * Switches the provider on the configuration object so that buildRepositoryDownloadUrl builds
     * the other provider's URL style; the finally block restores the old provider whether the
     * retry succeeds or throws.
     */
    private Response handleDownloadArchiveBitBucketFallback(String repoKey, String userOrg, String repo, String fileExt, String filepath,
            VcsGitConfiguration gitConfig, String foundRefs, RepoPath tarballRepoPath, VcsGitProvider oldProvider, VcsGitProvider newProvider,
            VcsDownloadType downloadType) {
        gitConfig.setProvider(newProvider);
        try {
            // Evicts whatever the failed attempt left cached at the tarball path, so the retry
            // goes to the remote again.
            repoService.remoteRepositoryByKey(repoKey).removeFromCaches(tarballRepoPath.getPath(), false);
            String downloadUrl = gitConfig.buildRepositoryDownloadUrl(userOrg, repo, foundRefs, fileExt);
            Response response = fetchResource(tarballRepoPath, downloadUrl, filepath, downloadType, gitConfig.getProvider());
            // The warning is logged only after the retry returns, even if the response it returns
            // carries an error status.
            log.warn("Archive download request in remote repository '" + tarballRepoPath.getRepoKey() + "' failed to use '"
                    + oldProvider.getPrettyText() + "' VCS provider. Artifactory used '" + newProvider.getPrettyText()
                    + "' VCS provider instead. Please change the VCS provider in the remote repository config menu.");
            return response;
        } finally {
            gitConfig.setProvider(oldProvider);
        }
    }

    private RepoPath getTarballPath(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo, String properties, String fileExt, GitRef foundBranch) {
        final RepoPath tarballRepoPath;
        // A blank alternate path falls back to the standard org/repo/branches|tags/name/filename
        // layout.
        if (StringUtils.isBlank(alternateDownloadPath)) {
            tarballRepoPath = tarballRepoPath(repoKey, userOrg, repo, fileExt, foundBranch, properties);
        } else {
            tarballRepoPath = RepoPathFactory.create(repoKey, alternateDownloadPath);
        }
        return tarballRepoPath;
    }

    public Response downloadTagFile(String repoKey, String userOrg, String repo, String tagName, String properties, String fileExt,
            String filePath) {
        VcsGitProvider vcsGitProvider = getGitConfig(repoKey).getProvider();
        // Providers other than GitHub and Bitbucket always use the zip archive, with the extension
        // forced to "zip" and fileExt ignored; GitHub and Bitbucket first try a direct file URL.
        if (!VcsGitProvider.GITHUB.equals(vcsGitProvider) && !VcsGitProvider.BITBUCKET.equals(vcsGitProvider)) {
            return downloadTag(repoKey, userOrg, repo, tagName, properties, "zip", filePath);
        } else {
            return downloadVcsFile(repoKey, userOrg, repo, tagName, properties, fileExt, filePath, true);
        }
    }

    Response downloadRelease(String repoKey, String userOrg, String repo, String releaseName, String properties, String fileExt){
        VcsGitProvider vcsGitProvider = getGitConfig(repoKey).getProvider();
        // Only GitHub supports release downloads; every other provider gets a 400.
        if (VcsGitProvider.GITHUB.equals(vcsGitProvider)) {
            return downloadVcsRelease(repoKey, userOrg, repo, releaseName, properties, fileExt);
        } else {
            String message = "release download isn't supported for this vcs provider";
            log.warn(message);
            throw new BadRequestException(message);
        }
    }

    private Response downloadVcsRelease(String repoKey, String userOrg, String repo, String releaseName, String properties, String fileExt){
        Response response;
        // An extension equal to the TARGZ archive value selects "tarball"; any other extension
        // selects "zipball".
        String tarType = fileExt.equals(ArchiveType.TARGZ.value()) ? "tarball" : "zipball";
        try {
            VcsGitConfiguration gitConfig = getGitConfig(repoKey);
            String downloadUrl = gitConfig.buildReleaseDownloadUrl(userOrg, repo, releaseName, tarType);
            // Cached as org/repo/releases/<release>/<repo>-<release>.<ext>, e.g.
            // acme/lib/releases/v1/lib-v1.tar.gz.
            RepoPath tarballRepoPath = getReleaseRepoPath(repoKey, userOrg, repo, releaseName,
                    getFilePath(repo, releaseName, fileExt), properties);
            // An empty filepath means no zip extraction, so the whole archive is returned.
            response = fetchResource(tarballRepoPath, downloadUrl, "", VcsDownloadType.BRANCH, gitConfig.getProvider());
        } catch (Exception e) {
            log.warn("Resource driven lookup has failed ({}), trying repository.zip approach...", e.getMessage());

            throw new NotFoundException("Resource driven lookup has failed (" + e.getMessage() + ")");
        }

        // Statuses of 400 and above become NotFoundException, except 404, which is returned as it
        // is along with every success; for example 500 throws and 404 passes through.
        if (response.getStatus() >= 400 && response.getStatus() != 404) {
            throw new NotFoundException("Resource driven lookup has failed , resource not found");
        }

        return response;
    }

    /**
     * Example: ("lib", "main", "zip") gives "lib-main.zip".
     */
    private String getFilePath(String repo, String branchName, String fileExt) {
        return repo + "-" + branchName + "." + fileExt;
    }

    public Response downloadBranchFile(String repoKey, String userOrg, String repo, String branchName, String properties, String fileExt,
            String filePath) {
        VcsGitProvider vcsGitProvider = getGitConfig(repoKey).getProvider();
        // Same provider split as downloadTagFile, applied to branches.
        if (!VcsGitProvider.GITHUB.equals(vcsGitProvider) && !VcsGitProvider.BITBUCKET.equals(vcsGitProvider)) {
            return downloadBranch(repoKey, null,null, userOrg, repo, branchName, properties, "zip", filePath);
        } else {
            return downloadVcsFile(repoKey, userOrg, repo, branchName, properties, fileExt, filePath, false);
        }
    }


    /**
     * Return the file associated with a specific organization, repository, refname, filename and path
     *  @param repoKey the repo key
     * @param userOrg organization name of the git's user
     * @param repo repository name
     * @param branchName name of the branch to download
     * @param properties optional properties to set to the artifact
     * @param fileExt the file extension to compress to when using the archive download to fallback to.
     * @param filePath path to the required file
     * @param isTag true if this ref name is a tag
     */
    @Override
    public Response downloadVcsFile(String repoKey, String userOrg, String repo, String branchName, String properties, String fileExt,
            String filePath, boolean isTag) {
        // Unlike the archive downloads, a file path is required here because the direct lookup is
        // by file.
        if (StringUtils.isBlank(filePath)){
            String message = "File is mandatory in this context.";
            log.warn(message);
            throw new BadRequestException(message);
        }
        // Archive entries sit under "<repo>-<ref>/", e.g. "lib-main/"; the trailing slash keeps
        // "lib-mainx/..." from matching.
        String zipFileName = getZipFileName(repo, branchName);
        Response response;
        try {
            VcsGitConfiguration gitConfig = getGitConfig(repoKey);
            String downloadUrl = gitConfig.buildResourceDownloadUrl(userOrg, repo, filePath, branchName);
            String cleanDownloadUrl = null;
            String cleanFilePath = null;
            // Example: filePath "lib-main/src/a.txt" starts with "lib-main/", so the prefix is
            // stripped from both the path and the URL with replaceLast, leaving "src/a.txt" for
            // the direct lookup.
            if (filePath.startsWith(zipFileName)) {
                // likely that the filePath includes the name of the zip file, prefixing it will break the real lookup in the VCS
                // cleaning the filePath and recreating the download url string
                cleanDownloadUrl = InternalStringUtils.replaceLast(downloadUrl, zipFileName, "");
                log.debug("Modifying downloadUrl to align with vcs repo layout, from:\n{}\nto\n{}", downloadUrl, cleanDownloadUrl);
                cleanFilePath = InternalStringUtils.replaceLast(filePath, zipFileName, "");
                log.debug("Modifying filePath to align with vcs repo layout, from:\n{}\nto\n{}", filePath, cleanFilePath);
            }
            // getBranchTagName fetches the refs again to turn a commit id into a ref name; a
            // missing ref throws here and is caught below, which starts the zip fallback.
            RepoPath tarballRepoPath = getTarballRepoPath(repoKey, userOrg, repo, getBranchTagName(repoKey, userOrg, repo, branchName, isTag),
                    getFilePath(filePath, cleanFilePath), properties, isTag);

            VcsDownloadType type = isTag ? VcsDownloadType.TAG: VcsDownloadType.BRANCH;
            // An empty filepath tells fetchResource that the target is the file itself, not an
            // entry inside an archive.
            response = fetchResource(tarballRepoPath, getDownloadUrl(downloadUrl, cleanDownloadUrl) , "", type, gitConfig.getProvider());
        } catch (Exception e) {
            log.warn("Resource driven lookup has failed ({}), trying repository.zip approach...", e.getMessage());
            // updateFilePath adds the archive folder prefix back (only if it is absent), so the
            // path addresses the file inside the zip; the fallback then applies the caller's
            // fileExt and its zip-only subpath check.
            filePath = updateFilePath(filePath, zipFileName);
            if (isTag){
                return downloadTag(repoKey, userOrg, repo, branchName, properties, fileExt, filePath);
            } else {
                return downloadBranch(repoKey, null,null, userOrg, repo, branchName, properties, fileExt, filePath);
            }
        }

        // Any status of 400 or above except 404 also falls back to the archive; a 404 from the
        // direct lookup is returned to the caller unchanged.
        if (response.getStatus() >= 400 && response.getStatus() != 404) {
            log.warn("Resource driven lookup has failed (VCS Response Status: {}), trying repository.zip approach...", response.getStatus());
            filePath = updateFilePath(filePath, zipFileName);
            if (isTag){
                return downloadTag(repoKey, userOrg, repo, branchName, properties, fileExt, filePath);
            } else {
                return downloadBranch(repoKey, null,null, userOrg, repo, branchName, properties, fileExt, filePath);
            }
        }

        return response;
    }

    private String getBranchTagName(String repoKey, String userOrg, String repo, String branchOrTagLabelOrHash, boolean isTag) {
        VcsGitConfiguration gitConfig = getGitConfig(repoKey);
        GitRefs gitRefs = fetchGitRefs(repoKey, null, userOrg, repo, gitConfig.getProvider());
        // The ref set is chosen by isTag, so a tag name passed with isTag false is not found among
        // the branches.
        return findGitRef(isTag ? gitRefs.tags : gitRefs.branches, branchOrTagLabelOrHash).name;
    }

    private String updateFilePath(String filePath, String prefix) {
        // The prefix check keeps the prefix from being added twice when the path already includes
        // the archive folder.
        if (!filePath.startsWith(prefix)) {
            filePath = prefix + filePath;
        }
        return filePath;
    }

    private String getFilePath(String filePath, String cleanFilePath) {
        // A blank clean value means no prefix was stripped, so the original value is kept;
        // getDownloadUrl follows the same rule.
        return StringUtils.isBlank(cleanFilePath) ? filePath : cleanFilePath;
    }

    private String getDownloadUrl(String downloadUrl, String cleanDownloadUrl) {
        return StringUtils.isBlank(cleanDownloadUrl) ? downloadUrl : cleanDownloadUrl;
    }

    private String getZipFileName(String repo, String branchName) {
        return repo + "-" + branchName + "/";
    }

    /**
     * Three checks in order: an unknown repository gives 404, a missing VCS section gives 400, and
     * a missing Git section gives 400.
     */
    public VcsGitConfiguration getGitConfig(String repoKey) {
        RemoteRepoDescriptor remoteRepoDescriptor = repoService.remoteRepoDescriptorByKey(repoKey);
        if (remoteRepoDescriptor == null) {
            String msg = "Remote repository '" + repoKey + "' was not found";
            log.warn(msg);
            throw new NotFoundException(msg);
        }

        VcsConfiguration vcs = remoteRepoDescriptor.getVcs();
        if (vcs == null) {
            String msg = "Remote repository '" + repoKey + "' does not have VCS configuration";
            log.warn(msg);
            throw new BadRequestException(msg);
        }

        VcsGitConfiguration git = vcs.getGit();
        if (git == null) {
            String msg = "Remote repository '" + repoKey + "' does not have VCS Git configuration";
            log.warn(msg);
            throw new BadRequestException(msg);
        }

        return git;
    }

    /**
     * Matches on either the name or the commit id; when several refs share a commit id, the first
     * match in the set's iteration order wins, and no match gives 404.
     */
    private GitRef findGitRef(Set<GitRef> refs, final String refName) {
        GitRef foundRef = Iterables.tryFind(refs, new Predicate<GitRef>() {
            @Override
            public boolean apply(GitRef input) {
                return StringUtils.equals(input.name, refName) || StringUtils.equals(input.commitId, refName);
            }
        }).orNull();
        if (foundRef == null) {
            throw new NotFoundException("Unable to find ref name '" + refName + "'");
        }
        return foundRef;
    }

    /**
     * marker is the resolved ref name; e.g. ("acme", "lib", tag "v1", file "src/a.txt") gives
     * acme/lib/tags/v1/src/a.txt with ";props" appended when properties are present.
     */
    private RepoPath getTarballRepoPath(String repoKey, String gitOrg, String gitRepo, String marker, String filePath, String properties, boolean isTag) {
        String propsQuery = StringUtils.isNotBlank(properties) ? ";" + properties : "";
        String folder = isTag ? "tags" : "branches";
        return RepoPathFactory.create(repoKey, Joiner.on("/").join(gitOrg, gitRepo, folder, marker, filePath) + propsQuery);
    }

    private RepoPath getReleaseRepoPath(String repoKey, String gitOrg, String gitRepo, String marker, String filePath, String properties) {
        String propsQuery = StringUtils.isNotBlank(properties) ? ";" + properties : "";
        String folder = "releases";
        return RepoPathFactory.create(repoKey, Joiner.on("/").join(gitOrg, gitRepo, folder, marker, filePath) + propsQuery);
    }

    private RepoPath tarballRepoPath(String repoKey, String gitOrg, String gitRepo, String ext, GitRef ref, String properties) {
        // The folder comes from the ref's own isBranch flag, not from the caller, and the file
        // name comes from GitRef.filename.
        String folder = ref.isBranch ? "branches" : "tags";
        String propsQuery = StringUtils.isNotBlank(properties) ? ";" + properties : "";
        return RepoPathFactory.create(repoKey, Joiner.on("/").join(gitOrg, gitRepo, folder, ref.name, ref.filename(gitRepo, ext)) + propsQuery);
    }

    private Response fetchResource(RepoPath repoPath, String downloadUrl, String filepath, VcsDownloadType downloadType,
            VcsGitProvider provider) {
        log.debug("Downloading from '{}' with repoPath '{}'", downloadUrl, repoPath);
        // Redirects are enabled for archive downloads, while the refs request disables them.
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(repoPath);
        // For the ARTIFACTORY provider the URL gets a prefix by download type, e.g. TAG with
        // "acme/lib/v1/zip" becomes "downloadTag/acme/lib/v1/zip"; a type outside the four gets no
        // prefix.
        if (VcsGitProvider.ARTIFACTORY.equals(provider)) {
            String prefix = "";
            if (downloadType == VcsDownloadType.TAG) {
                prefix = "downloadTag/";
            } else if (downloadType == VcsDownloadType.BRANCH) {
                prefix = "downloadBranch/";
            } else if (downloadType == VcsDownloadType.COMMIT) {
                prefix = "downloadCommit/";
            } else if (VcsDownloadType.COMPOSER.equals(downloadType)) {
                prefix = "vcs-dists/";
            }
            req.setAlternativeRemoteDownloadUrl(prefix + downloadUrl);
        } else {
            req.setAlternativeRemoteDownloadUrl(downloadUrl);
        }

        if (StringUtils.isNotBlank(filepath)) {
            log.debug("Downloading '{}' from the zip '{}'", filepath, repoPath);
            req.setZipResourcePath(filepath);
        }

        // Provider-specific headers are added as headers eligible for delegation on the remote
        // request.
        if ((provider.getHeaders() != null) && (provider.getHeaders().size() > 0)) {
            addHeaders(req, provider.getHeaders());
        }

        JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
        // The response is flushed before build so that the written content is part of the built
        // Response.
        try {
            downloadService.process(req, res);
            res.flush();
            return res.build();
        } catch (IOException e) {
            String message = "Could not download git ref at '" + repoPath + "'";
            log.warn( message );
            return Response.serverError().entity(message).build();
        }
    }

    private void addHeaders(InternalArtifactoryRequest request, Map<String, String> headers) {
        for (Map.Entry<String, String> header : headers.entrySet()) {
            request.setHeaderEligibleForDelegation(header.getKey(), header.getValue());
        }
    }

    /**
     * Convenience overload that keeps the repository's configured remote site URL.
     */
    public GitRefs fetchGitRefs(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo,
            VcsGitProvider provider) {
       return fetchGitRefs(repoKey, alternateDownloadPath, userOrg, repo, provider, null);
    }

    /**
     * Parses the refs stream and closes it in finally whether parsing succeeds or fails.
     */
    public GitRefs fetchGitRefs(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo,
            VcsGitProvider provider, @Nullable String alternateRemoteSiteUrl) {
        InputStream stream = null;
        try {
            stream = fetchGitRefsStream(repoKey, alternateDownloadPath, userOrg, repo, provider, alternateRemoteSiteUrl);
            return GitRefsParser.parse( stream );
        } catch (IOException e) {
            // An IOException is only logged; control reaches the NotFoundException below. Other
            // exceptions, such as a NotFoundException from fetchGitRefsStream, propagate
            // unchanged.
            log.error( "Error parsing gitrefs for '" + repoKey + "/" + userOrg + "/" + repo + "': " + e.getMessage(), e );
        } finally {
            IOUtils.closeQuietly( stream );
        }
        throw new NotFoundException( "Unable to parse remote repository git refs response." );
    }

    private InputStream fetchGitRefsStream(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo,
            VcsGitProvider provider, @Nullable String alternateRemoteSiteUrl) {
        // The remote repository must be an HttpRepo for this cast and for verifyStashRepoExists.
        HttpRepo remoteRepo = (HttpRepo) repoService.remoteRepositoryByKey(repoKey);
        // Only the STASH provider first checks that the repository exists through its REST API.
        if(VcsGitProvider.STASH.equals(provider)){
            verifyStashRepoExists(remoteRepo, userOrg, repo);
        }
        String remoteSiteUrl = remoteRepo.getUrl();
        // Example: org "acme", repo "lib" give
        // <refsPrefix>acme/lib.git/info/refs?service=git-upload-pack, the smart-HTTP refs
        // advertisement; ARTIFACTORY replaces this with "refs/acme/lib".
        String remoteGitRefsUrl = provider.getRefsPrefix() + userOrg + "/" + repo + ".git/info/refs?service=git-upload-pack";
        RepoPath gitRefsPath = getRefsDownloadPath(repoKey, alternateDownloadPath, userOrg, repo);
        InternalArtifactoryRequest request = InternalRequestFactory.createInternalRequestDisableRedirect(gitRefsPath);
        if (VcsGitProvider.ARTIFACTORY.equals(provider)) {
            remoteGitRefsUrl = "refs/" + userOrg + "/" + repo;
        }

        request.setAlternativeRemoteDownloadUrl(remoteGitRefsUrl);
        // A non-null alternate site URL overrides the repository's configured base URL for this
        // request only.
        if(alternateRemoteSiteUrl != null){
            request.setAlternateRemoteSiteUrl(alternateRemoteSiteUrl);
        }

        // Metadata lookups use GET instead of HEAD.
        request.setReplaceHeadRequestWithGet(true);
        DownloadRequestContext requestContext = new DownloadRequestContext(request);
        RepoResource gitRefsRes = remoteRepo.getInfo(requestContext);
        // A missing refs resource gives 404, with the full remote URL in the message.
        if (!gitRefsRes.isFound()) {
            throw new NotFoundException( "Remote git refs at '" + remoteSiteUrl + "/" + remoteGitRefsUrl + "' not found" );
        }
        try {
            ResourceStreamHandle handle = repoService.getResourceStreamHandle(requestContext, remoteRepo, gitRefsRes);
            return handle.getInputStream();
        } catch (Exception e) {
            log.error( "Error retrieving remote git refs at '" + remoteSiteUrl + "/" + remoteGitRefsUrl + "': " + e.getMessage(), e );
        }
        throw new NotFoundException( "Remote git refs at '" + remoteSiteUrl + "/" + remoteGitRefsUrl + "' not found" );
    }

    private RepoPath getRefsDownloadPath(String repoKey, @Nullable String alternateDownloadPath, String userOrg, String repo) {
        // Example: a blank alternate path for "acme"/"lib" gives acme/lib/gitrefs.
        return StringUtils.isBlank(alternateDownloadPath) ?
                RepoPathFactory.create(repoKey,
                        new StringBuilder().append(userOrg).append("/").append(repo).append("/").append("gitrefs").toString()) :
                RepoPathFactory.create(repoKey, alternateDownloadPath);
    }

    private void verifyStashRepoExists(HttpRepo httpRepo, String userOrg, String repo) {
        // The trailing slash lets the REST path be appended directly, whether or not the
        // configured URL ends with one.
        String baseUri = PathUtils.addTrailingSlash(httpRepo.getUrl());
        HttpGet get = new HttpGet(HttpUtils.encodeQuery(baseUri + "rest/api/1.0/projects/" + userOrg + "/repos/" + repo));
        try ( CloseableHttpResponse response = httpRepo.executeMethod(get);) {
            int responseCode = response.getStatusLine().getStatusCode();
            // Any non-200 status gives 404; an IOException is only logged at debug level, so a
            // network failure here does not block the refs fetch. try-with-resources closes the
            // HTTP response in both cases.
            if (200 != responseCode) {
                log.debug("Stash repo doesn't exists: {}", response.getStatusLine());
                throw new NotFoundException("Remote git refs could not be found, stash repo doesn't exist");
            }
        } catch (IOException e) {
            log.debug(e.getMessage(), e);
        }
    }
}
