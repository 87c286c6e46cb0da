/*
 * Serves CocoaPods requests for a local repository from content already stored in it. The spec
 * index is either streamed by the pods service using the request's base URL or sent as a gzipped
 * tar of the repo's .specs folder. Pods are found through the pods service's path lookup.
 * Git-style refs, branches and tags are answered from a version-to-path map built by AQL property
 * queries, which falls back from a git org/repo query to a pod-name query. Push requests are
 * always refused with 400. The remote handler calls this handler for its "-cache" repositories.
 */
package org.talleto.addon.cocoapods.rest.handler;

import com.google.common.collect.Maps;

import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.cocoapods.CocoaPodsService;
import org.talleto.addon.cocoapods.rest.CocoaPodsRequestContext;
import org.talleto.addon.cocoapods.util.PodsUtils;
import org.talleto.api.download.FolderDownloadResult;
import org.talleto.api.download.FolderDownloadService;
import org.talleto.aql.AqlService;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.api.internal.AqlBase;
import org.talleto.aql.model.AqlComparatorEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.util.AqlUtils;
import org.talleto.download.FolderDownloadException;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.addon.vcs.model.git.GitRefs;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.talleto.util.StreamUtils;
import org.jalrenor.common.archive.ArchiveType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CocoaPodsLocalRepoHandler implements CocoaPodsRepoHandler {
    private static final Logger log = LoggerFactory.getLogger(CocoaPodsLocalRepoHandler.class);

    /**
     * Injected through the constructor and never reassigned; all stored-content lookups and
     * downloads go through these three services.
     */
    private FolderDownloadService folderDownloadService;
    private AqlService aqlService;
    private CocoaPodsService podsService;

    @Autowired
    public CocoaPodsLocalRepoHandler(FolderDownloadService folderDownloadService, AqlService aqlService,
                                     CocoaPodsService podsService) {
        this.folderDownloadService = folderDownloadService;
        this.aqlService = aqlService;
        this.podsService = podsService;
    }

    /**
     * When modifyIndex is true, the index is streamed from the pods service and this method holds
     * the stream in is. When it is false, the .specs folder is downloaded as a TGZ archive. A
     * FolderDownloadException keeps its own status code; any other exception becomes 400 with the
     * message appended.
     */
    @Override
    public Response fetchIndex(String repoKey, CocoaPodsRequestContext context, boolean modifyIndex) {
        // Runs before either branch, so the cache folder is initialised even when the archive path
        // is taken.
        podsService.lazyInitCacheFolder(repoKey);
        InputStream is = null;
        try {
            JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();
            res.setStatus(HttpStatus.SC_OK);
            if (modifyIndex) {
                // The base URL comes from the incoming HTTP request, so the streamed index depends
                // on how the client reached this server.
                String baseUrl = PodsUtils.getBaseUrl(context.getHttpRequest());
                is = podsService.streamIndexFolder(repoKey, baseUrl);
                res.setStatus(HttpStatus.SC_OK);
                res.sendStream(is);
            } else {
                // Archives the whole .specs folder with no size limit; the response then streams
                // from this result, so is stays null and the finally block has nothing to close.
                FolderDownloadResult result = folderDownloadService.downloadFolderNoLimit(
                        RepoPathFactory.create(repoKey, ".specs"), ArchiveType.TGZ, false);
                res.sendStreamWithDelegation(result);
            }
            Response response = res.build();
            is = null;
            return response;
        } catch (FolderDownloadException fde) {
            log.debug("Failed to send stream to client: ", fde);
            return Response.status(fde.getCode())
                    .entity("Failed to download index: " + fde.getMessage())
                    .build();
        } catch (Exception e) {
            // Every other failure, including one thrown by the pods service while building the
            // stream, is reported as 400.
            log.debug("Failed to send stream to client: ", e);
            return Response.status(HttpStatus.SC_BAD_REQUEST)
                    .entity("Failed to download index: " + e.getMessage())
                    .build();
        } finally {
            // Closes the stream only if it was not handed to a built response.
            StreamUtils.close(is);
        }
    }

    /**
     * Always refuses with 400 and has no effect beyond the debug log; getModifiedJson below
     * answers the same way.
     */
    @Override
    public Response pushToIndex(String repoKey, String specName, String specVersion, CocoaPodsRequestContext context) {
        String err = "Pushing specs is currently disabled to local repo ";
        log.debug(err);
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity(err).build();
    }

    @Override
    public Response getModifiedJson(String repoKey, String specName, String specVersion, String podspecJsonContent,
                                    CocoaPodsRequestContext context) {
        String err = "Pushing specs is currently disabled to local repo ";
        log.debug(err);
        return Response.status(HttpStatus.SC_BAD_REQUEST).entity(err).build();
    }

    /**
     * Tries the path lookup with the git org first, then without it. Example: org "acme", repo
     * "Foo", ref "1.2": getPackagePath(key, "acme", "Foo", "1.2"), then getPackagePath(key, "Foo",
     * "1.2"). If both return null, the not-found response names "acme/Foo".
     */
    @Override
    public Response gitFetchPod(String repoKey, String gitOrg, String gitRepo, String tagOrBranch,
                                CocoaPodsRequestContext context) {
        RepoPath path = podsService.getPackagePath(repoKey, gitOrg, gitRepo, tagOrBranch);
        if (path == null) {  // fall back to lookup without the git org
            path = podsService.getPackagePath(repoKey, gitRepo, tagOrBranch);
        }
        if (path == null) {
            return PodsUtils.constructPkgNotFoundResponse(gitOrg + "/" + gitRepo, tagOrBranch);
        }
        // The second argument is null here; the remote handler passes an upstream URL in that
        // position.
        return podsService.download(path, null);
    }

    @Override
    public Response fetchPod(String repoKey, String name, String version, CocoaPodsRequestContext context) {
        RepoPath path = podsService.getPackagePath(repoKey, name, version);
        if (path == null) {
            return PodsUtils.constructPkgNotFoundResponse(name, version);
        }
        return podsService.download(path, null);
    }

    /**
     * Every stored pods.version value becomes a tag and no branches are added. An empty result
     * gives a not-found response with an empty version.
     */
    @Override
    public Response gitRefs(String repoKey, String gitOrg, String gitRepo) {
        log.debug("building refs for {} {} {}", repoKey, gitOrg, gitRepo);
        Map<String, RepoPath> versionToPkgMap = getVersionToPathMap(repoKey, gitOrg, gitRepo);

        GitRefs gitRefs = new GitRefs();
        gitRefs.addTags(versionToPkgMap.keySet());
        if (gitRefs.isEmpty()) {
            return PodsUtils.constructPkgNotFoundResponse(gitOrg, gitRepo, "");
        }
        return Response.ok().entity(gitRefs.constructOriginalRefsStream()).build();
    }

    /**
     * A local repo only records versions, so a branch resolves only if its name equals a stored
     * pods.version value.
     */
    @Override
    public Response downloadBranch(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo,
                                   String branchName) {
        Map<String, RepoPath> versionToPkgMap = getVersionToPathMap(repoKey, gitOrg, gitRepo);
        RepoPath path = versionToPkgMap.get(branchName);
        if (path == null) {
            return PodsUtils.constructPkgNotFoundResponse(gitOrg, gitRepo, branchName);
        }
        return podsService.download(path, null);
    }

    /**
     * Resolves a tag the same way branches are resolved: the tag name must equal a stored
     * pods.version value.
     */
    @Override
    public Response downloadTag(String repoKey, HttpHeaders httpHeaders, String gitOrg, String gitRepo, String tagName) {
        Map<String, RepoPath> versionToPkgMap = getVersionToPathMap(repoKey, gitOrg, gitRepo);
        RepoPath path = versionToPkgMap.get(tagName);
        if (path == null) {
            return PodsUtils.constructPkgNotFoundResponse(gitOrg, gitRepo, tagName);
        }
        return podsService.download(path, null);
    }

    /**
     * Selects items in repoKey whose pods.git.org and pods.git.repo properties match the given
     * values and includes their property keys and values. If nothing matches, the repo name is
     * retried as a pod name.
     */
    private Map<String, RepoPath> getVersionToPathMap(String repoKey, String gitOrg, String gitRepo) {
        AqlBase query = AqlApiItem.create()
                .filter(AqlBase.and(AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.property().property("pods.git.org", AqlComparatorEnum.matches, gitOrg),
                        AqlApiItem.property().property("pods.git.repo", AqlComparatorEnum.matches, gitRepo)
                ))
                .include(
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value());

        AqlEagerResult<AqlBaseFullRowImpl> result = aqlService.executeQueryEager(query);
        // Example: a pod stored without git properties but with pods.name "Foo" is still found for
        // gitRepo "Foo" through this fallback.
        if (result.getSize() < 1) {
            return getVersionToPathMap(repoKey, gitRepo);
        }

        return buildVersionToPathMap(result);
    }

    /**
     * Same query shape, filtered on pods.name alone; an empty result gives an empty map.
     */
    private Map<String, RepoPath> getVersionToPathMap(String repoKey, String podName) {
        AqlBase query = AqlApiItem.create()
                .filter(AqlBase.and(AqlApiItem.repo().equal(repoKey),
                        AqlApiItem.property().property("pods.name", AqlComparatorEnum.matches, podName)
                ))
                .include(
                        AqlApiItem.property().key(),
                        AqlApiItem.property().value());

        AqlEagerResult<AqlBaseFullRowImpl> result = aqlService.executeQueryEager(query);
        return buildVersionToPathMap(result);
    }

    /**
     * Keeps only rows whose property key is pods.version (case-insensitive) and maps the version
     * value to the item's RepoPath. On a duplicate version the later row overwrites the earlier
     * one. Example: rows (pods.version, "1.0", A), (pods.name, "Foo", A) and (pods.version, "1.0",
     * B) give {"1.0" → B}.
     */
    private Map<String, RepoPath> buildVersionToPathMap(AqlEagerResult<AqlBaseFullRowImpl> result) {
        Map<String, RepoPath> versionToPodMap = Maps.newHashMap();
        result.getResults().stream()
                .filter(row -> row.getKey().equalsIgnoreCase("pods.version"))
                .forEach(row -> {
                    RepoPath path = versionToPodMap.put(row.getValue(), AqlUtils.fromAql(row));
                });
        return versionToPodMap;
    }
}
