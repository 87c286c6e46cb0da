/*
 * Serves Git LFS requests addressed to a virtual repository by handing them to its member
 * repositories. A download walks the GitLfs members in resolver order. It asks the local and
 * remote handlers and recurses into nested virtuals, returning the first 200 response. A batch
 * request walks the same members, or only the default deployment repository for uploads. It merges
 * per-object results by OID and removes answered objects from the request before the next member
 * is asked. Single-object upload and verify go straight to the default deployment repository, and
 * a visited-key set shared across one recursive walk keeps cyclic virtual references from looping.
 */
package org.talleto.addon.gitlfs.repo.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.http.HttpStatus;
import org.talleto.addon.gitlfs.helper.GitLfsHelper;
import org.talleto.addon.gitlfs.helper.GitLfsRepositoryTypeHelper;
import org.talleto.addon.gitlfs.model.GitLfsBatchJson;
import org.talleto.addon.gitlfs.model.GitLfsJson;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoResolver;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * No scope is declared, so Spring keeps one shared instance. Per-request state lives only in the
 * method arguments and in the callTrack set passed down each walk.
 */
@Component
public class GitLfsVirtualRepoHandlerImpl extends AbstractGitLfsRepoHandler implements GitLfsVirtualRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(GitLfsVirtualRepoHandlerImpl.class);

    @Autowired
    private GitLfsLocalRepoHandlerImpl localRepoHandler;

    @Autowired
    private GitLfsRemoteRepoHandlerImpl remoteRepoHandler;

    @Autowired
    private InternalRepositoryService internalRepositoryService;

    @Autowired
    private GitLfsRepositoryTypeHelper repoTypeHelper;

    /**
     * Starts a fresh visited set, so each download request does its own cycle detection.
     */
    @Override
    public Response lfsGetResponse(String repoKey, String oid, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {
        return lfsGetResponse(repoKey, oid, httpRequest, httpResponse, Sets.newHashSet());
    }

    private Response lfsGetResponse(String repoKey, String oid, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, Set<String> callTrack) {
        // Members come back already filtered to non-blacked-out GitLfs repositories. An unknown
        // virtual key yields an empty list and so leads to the 404 below.
        List<Repo> orderedRepos = getAttachedRepos(repoKey);
        for (Repo orderedRepo : orderedRepos) {
            String orderedKey = orderedRepo.getKey();
            //try to get from local
            if (repoTypeHelper.isLocal(orderedKey)) {
                // Any non-200 answer from a member, such as a 404, is discarded and the next
                // member is tried.
                Response response = localRepoHandler.lfsGetResponse(orderedKey, oid, httpRequest, httpResponse);
                if (HttpStatus.SC_OK == response.getStatus()) {
                    return response;
                }
            } else if (repoTypeHelper.isRemote(orderedKey)) {
                Response response = remoteRepoHandler.lfsGetResponse(orderedKey, oid, httpRequest, httpResponse);
                if (HttpStatus.SC_OK == response.getStatus()) {
                    return response;
                }
            } else if (repoTypeHelper.isVirtual(orderedKey)) {
                // Only virtual keys are recorded here. E.g. A contains B and B contains A,
                // starting at A: B is added and scanned, its walk reaches A, which is added and
                // scanned again. A's walk then reaches B, whose add fails, so B is skipped and the
                // recursion ends.
                if (!callTrack.add(orderedKey)) {
                    // It was previously scanned, means there is a cyclic reference between repositories
                    log.debug("Repository '{}' was previously scanned, being scan target again, " +
                            "means there is a cyclic reference between repositories", orderedKey);
                    continue;
                }
                // The nested virtual's response is returned only when it is 200; otherwise members
                // listed after it at this level are tried.
                Response response = lfsGetResponse(orderedKey, oid, httpRequest, httpResponse, callTrack);
                if (HttpStatus.SC_OK == response.getStatus()) {
                    return response;
                }
            }
        }
        // Reached when no member returned 200, including when the virtual has no eligible members.
        return Response.status(HttpStatus.SC_NOT_FOUND).type("application/vnd.git-lfs+json").build();
    }

    @Override
    public Response verifyObject(String repoKey, String oid, HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) {
        // Verification looks only at the default deployment repository, not at the other members.
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
        if (virtualRepoDescriptor == null) {
            log.error("Virtual Repository '' does not exist");
            return Response.status(HttpStatus.SC_NOT_FOUND).type("application/vnd.git-lfs+json").build();
        }
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        if (defaultDeploymentRepo == null) {
            log.warn(
                    "Checking virtual GitLfs repository is not possible due to lack of defaultDeployment configuration");
            return Response.status(HttpStatus.SC_BAD_REQUEST).type("application/vnd.git-lfs+json").build();
        }
        // The OID is mapped to its storage path inside the default deployment repository.
        RepoPath oidPath = GitLfsHelper.getOidPath(defaultDeploymentRepo.getKey(), oid);
        // A non-null builder from verifyCanDownload is sent back unchanged. Null means the check
        // raised nothing, and the object's existence then decides between 200 and 404.
        Response.ResponseBuilder response = verifyCanDownload(oid, oidPath, authService.currentUsername(), true);
        if (response == null) {
            if (repoService.exists(oidPath)) {
                response = Response.status(HttpStatus.SC_OK);
            } else {
                response = Response.status(HttpStatus.SC_NOT_FOUND);
            }
        }
        return response.type("application/vnd.git-lfs+json").build();
    }

    @Override
    public Response lfsPostResponse(String repoKey, GitLfsJson requestJson, HttpServletRequest request) {
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
        if (virtualRepoDescriptor == null) {
            log.error("Virtual Repository '' does not exist");
            return Response.status(HttpStatus.SC_NOT_FOUND).type("application/vnd.git-lfs+json").build();
        }
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();
        if (defaultDeploymentRepo == null) {
            log.warn("Uploading to a virtual GitLfs repository is not possible due to lack of defaultDeployment configuration");
            return Response.status(HttpStatus.SC_BAD_REQUEST).type("application/vnd.git-lfs+json").build();
        }
        // Other members are never involved. The request is passed to the local handler under the
        // default deployment repository's key, so that handler's own checks and storage apply.
        return localRepoHandler.lfsPostResponse(defaultDeploymentRepo.getKey(), requestJson, request);
    }


    @Override
    public Response lfsBatchResponse(String repoKey, GitLfsBatchJson batchLfsJson, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {
        // Uploads to a virtual without a default deployment repository are rejected up front with
        // 400. A key with no virtual descriptor skips this check and goes on to the walk.
        if ("upload".equalsIgnoreCase(batchLfsJson.getOperation())) {
            VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(repoKey);
            if (virtualRepoDescriptor != null && virtualRepoDescriptor.getDefaultDeploymentRepo() == null) {
                log.warn("Uploading to a virtual GitLfs repository is not possible due to lack of defaultDeployment configuration");
                return Response.status(HttpStatus.SC_BAD_REQUEST).type("application/vnd.git-lfs+json").build();
            }
        }
        // Each batch request gets its own visited set.
        return lfsBatchResponse(repoKey, batchLfsJson, httpRequest, httpResponse, Sets.newHashSet());
    }

    private Response lfsBatchResponse(String repoKey, GitLfsBatchJson batchLfsJson, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse, Set<String> callTrack) {
        // responseObjects keeps one result per OID across all members. responseJsons is filled
        // only at the end, from its values.
        Map<String, GitLfsJson> responseObjects = Maps.newHashMap();
        List<GitLfsJson> responseJsons = Lists.newArrayList();
        // For upload only the default deployment repository is visited; every other operation
        // visits all attached members.
        List<Repo> orderedRepos = getRepos(repoKey, batchLfsJson.getOperation());
        for (Repo orderedRepo : orderedRepos) {
            String orderedKey = orderedRepo.getKey();
            //try to get from local
            if (repoTypeHelper.isLocal(orderedKey) && callTrack.add(orderedKey)) {
                Response response = localRepoHandler.lfsBatchResponse(orderedKey, batchLfsJson, httpRequest, httpResponse);
                // A 401 from any member stops the whole walk and is returned as is, dropping the
                // results merged so far.
                if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                    return response;
                }
                appendIntermediateResult(response, responseObjects);
            } else if (repoTypeHelper.isRemote(orderedKey) && !"upload".equalsIgnoreCase(batchLfsJson.getOperation()) &&
                    callTrack.add(orderedKey)) {
                Response response = remoteRepoHandler.lfsBatchResponse(orderedKey, batchLfsJson, httpRequest, httpResponse);
                if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                    return response;
                }
                appendIntermediateResult(response, responseObjects);
            } else if (repoTypeHelper.isVirtual(orderedKey)) {
                if (!callTrack.add(orderedKey)) {
                    // It was previously scanned, means there is a cyclic reference between repositories
                    log.debug("Repository '{}' was previously scanned, being scan target again, " +
                            "means there is a cyclic reference between repositories", orderedKey);
                    continue;
                }
                // A nested virtual's batch results are merged like any other member's, and
                // members after it are still tried.
                Response response = lfsBatchResponse(orderedKey, batchLfsJson, httpRequest, httpResponse, callTrack);
                if (response.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
                    return response;
                }
                // The merge runs before the removal below so that the removal sees this member's
                // answers. The removal edits batchLfsJson's object list in place. Nested calls and
                // later members then receive only OIDs not yet answered without an error, while
                // OIDs answered with an error stay and are asked again.
                appendIntermediateResult(response, responseObjects);
            }
            //exclude found results from batch json
            batchLfsJson.getObjects().removeIf(
                    object -> responseObjects.containsKey(object.oid) &&
                            responseObjects.get(object.oid).error == null);
        }
        // The status is 200 whenever no member returned 401, even if every object carries an error
        // or the list is empty. Results follow HashMap order, not request order.
        responseJsons.addAll(responseObjects.values());
        return Response.status(HttpStatus.SC_OK).type("application/vnd.git-lfs+json").
                entity(new GitLfsBatchJson(responseJsons)).build();
    }

    /**
     * The operation name is compared case-insensitively, matching the checks in lfsBatchResponse.
     */
    private List<Repo> getRepos(String repoKey, String batchLfsOperation) {
        return !"upload".equalsIgnoreCase(batchLfsOperation) ? getAttachedRepos(repoKey) :
                getDefaultDeploymentRepo(repoKey);
    }

    /**
     * Collects the intermediate result for each repository in candidates chain
     *
     * @param response        - To enrich intermediate result set with
     * @param responseObjects - Intermediate result set to manage and produce final result with
     */
    private void appendIntermediateResult(Response response, Map<String, GitLfsJson> responseObjects) {
        // A member without an entity adds nothing, and the walk goes on.
        if (response == null || response.getEntity() == null) {
            // If reference is null will be ignored
            log.debug("Response cannot be processed");
            return;
        }
        try {
            // The cast expects each member to answer with a GitLfsBatchJson entity. Any exception
            // here, a failed cast included, is logged, and that member's results are dropped
            // rather than failing the batch.
            GitLfsBatchJson entity = (GitLfsBatchJson) response.getEntity();
            if (entity.getObjects() != null) {
                entity.getObjects().forEach(
                        object -> addOrUpdateEntityResponse(object, responseObjects)
                );
            } else {
                log.debug("Response {} contains no elements to process", response.toString());
            }
        } catch (Exception e) {
            log.error("Error during processing intermediate result set, see debug logs for more details");
            log.debug("Cause: {}", e.getMessage());
        }
    }

    /**
     * Merge rule per OID: a new OID is added, an earlier error is replaced by whatever comes next,
     * and an earlier error-free entry is kept. E.g. local returns x with an error, then remote
     * returns x without one, and the map ends with remote's entry. If local's x had no error,
     * local's entry stays.
     */
    private void addOrUpdateEntityResponse(GitLfsJson object, Map<String, GitLfsJson> responseObjects) {
        GitLfsJson gitLfsJson = responseObjects.get(object.oid);
        if (gitLfsJson != null && gitLfsJson.getError() != null) {
            // Previously catch an error vs success, replace
            responseObjects.remove(gitLfsJson.oid);
            responseObjects.put(object.oid, object);
        } else if (gitLfsJson == null) {
            // New entry, add
            responseObjects.put(object.oid, object);
        }
    }

    /**
     * @param virtualRepoKey - Virtual LFS repository key
     * @return List of LFS types Local, Remote and Virtual repositories, in order to flow
     */
    private List<Repo> getAttachedRepos(String virtualRepoKey) {
        // Returns an empty list when the virtual key is unknown.
        List<Repo> orderedRepos = Lists.newArrayList();
        VirtualRepo virtualRepo = internalRepositoryService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo != null) {
            // The resolver's member order is kept as is, and it decides which member answers a
            // download first and the order in which batch members are visited.
            VirtualRepoResolver virtualRepoResolver = new VirtualRepoResolver(virtualRepo.getDescriptor());
            // Blacked-out members and members of any other repository type are dropped, so they
            // are never queried.
            virtualRepoResolver.getOrderedRepos().stream().
                    filter(repoDescriptor -> !repoDescriptor.isBlackedOut() &&
                            RepoType.GitLfs.equals(repoDescriptor.getType())).
                    forEach(repoDescriptor -> {
                        Repo repo = internalRepositoryService.repositoryByKey(repoDescriptor.getKey());
                        orderedRepos.add(repo);
                    });
        }
        return orderedRepos;
    }

    /**
     * Wraps the single default deployment repository in a list, so upload batches go through the
     * same walk as other operations. An unknown virtual key yields an empty list.
     */
    private List<Repo> getDefaultDeploymentRepo(String virtualRepoKey) {
        List<Repo> orderedRepos = Lists.newArrayList();
        VirtualRepo virtualRepo = internalRepositoryService.virtualRepositoryByKey(virtualRepoKey);
        if (virtualRepo != null) {
            String defaultDeploymentRepoKey = virtualRepo.getDescriptor().getDefaultDeploymentRepo().getKey();
            Repo defaultDeploymentRepo = internalRepositoryService.repositoryByKey(defaultDeploymentRepoKey);
            orderedRepos.add(defaultDeploymentRepo);
        }
        return orderedRepos;
    }
}
