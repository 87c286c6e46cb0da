/*
 * Serves Go requests for a virtual repository. The read methods build a new merger for each call,
 * using the virtual repo id and the remote handler, to combine results from member repos; a null
 * or empty result becomes a 404 response. Publishing is redirected to the virtual repo's default
 * deployment local repo. The checksum-database calls ask each remote member in turn and return the
 * first 200 response. The latest-version lookup resolves a semantic version and then calls
 * versionInfo again with that version.
 */
package org.talleto.addon.go.repo.virtual;

import com.github.zafarkhaja.semver.Version;

import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.addon.go.GoService;
import org.talleto.addon.go.repo.merge.GoLatestVersionMerger;
import org.talleto.addon.go.repo.merge.GoListProjectVersionsMerger;
import org.talleto.addon.go.repo.merge.GoPullModMerger;
import org.talleto.addon.go.repo.merge.GoPullVersionMerger;
import org.talleto.addon.go.repo.merge.GoVersionInfoMerger;
import org.talleto.addon.go.repo.remote.GoRemoteRepoHandler;
import org.talleto.addon.go.repomd.GoPackageWorkContext;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.request.DownloadService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.rest.exception.BadRequestException;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.go.GoWorkContext;
import org.jalrenor.repomd.go.model.GoVersion;
import org.jalrenor.repomd.go.rest.GoRequestContext;
import org.jalrenor.repomd.go.rest.handler.GoLocalRepoHandler;
import org.jalrenor.repomd.go.rest.handler.GoRepoHandler;
import org.jalrenor.repomd.go.utils.GoResponseUtil;
import org.jalrenor.repomd.go.utils.GoUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GoVirtualRepoHandler implements GoRepoHandler {

    private static final Logger log = LoggerFactory.getLogger(GoVirtualRepoHandler.class);

    @Autowired
    private InternalRepositoryService repoService;
    @Autowired
    private PropertiesService propertiesService;
    @Autowired
    private DownloadService downloadService;
    @Autowired
    GoRemoteRepoHandler goRemoteRepoHandler;
    @Autowired
    GoService goService;

    @Override
    public Response pullVersion(Repo<GoWorkContext> repo, String projectName, String version, GoRequestContext goRequestContext) {
        // The version is normalized before merging. Only this merger also receives goService and
        // downloadService.
        Response mergedResult = new GoPullVersionMerger(goService, downloadService, repoService, propertiesService, repo.getId(), goRemoteRepoHandler,
                projectName, GoUtils.normalizeName(version), goRequestContext).getMergedResults(true);
        // A null merge result becomes a 404 with a JSON error body built here. versionInfo and
        // pullMod use GoResponseUtil for this instead.
        if (mergedResult == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                    .build();
        }
        return mergedResult;
    }

    @Override
    public Response listProjectVersions(Repo<GoWorkContext> repo, String projectName, GoRequestContext goRequestContext) {
        GoListProjectVersionsMerger goListProjectVersionsMerger = new GoListProjectVersionsMerger(repoService, propertiesService, repo.getId(),
                goRemoteRepoHandler, projectName, goRequestContext);
        List<GoVersion> mergedResult = goListProjectVersionsMerger.getAggregatedResults(false);
        // The missing-artifacts flag is read on the same merger instance, and only after
        // getAggregatedResults has run.
        boolean isRepoMissingArtifacts = goListProjectVersionsMerger.isRepoMissingArtifacts();
        // The result is 404 if any member lacks artifacts, or if nothing merged and the work
        // context does not support latest. An empty list with latest support still returns 200.
        if (isRepoMissingArtifacts || (mergedResult.isEmpty() && (!repo.getWorkContext().supportLatest()))) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                    .build();
        }
        return Response.ok(GoUtils.processVersionsMap(mergedResult)).build();
    }

    @Override
    public Response versionInfo(Repo<GoWorkContext> repo, String projectName, String version, GoRequestContext goRequestContext) {
        Response mergedResult = new GoVersionInfoMerger(repoService, propertiesService, repo.getId(), goRemoteRepoHandler,
                projectName, GoUtils.normalizeName(version), goRequestContext).getMergedResults(true);
        if (mergedResult == null) {
            return GoResponseUtil.notFoundResponse();
        }
        return mergedResult;
    }

    @Override
    public Response pullMod(Repo<GoWorkContext> repo, String projectName, String version, GoRequestContext goRequestContext) {
        Response mergedResult = new GoPullModMerger(repoService, propertiesService, repo.getId(), goRemoteRepoHandler,
                projectName, GoUtils.normalizeName(version), goRequestContext).getMergedResults(true);
        if (mergedResult == null) {
            return GoResponseUtil.notFoundResponse();
        }
        return mergedResult;
    }

    @Override
    public Response putOrUpdatePackage(Repo<GoWorkContext> repo, GoRequestContext context, String filePath) {

        // This resolves the virtual repo's default deployment repo. If there is none, publishing
        // is refused.
        Repo<GoWorkContext> localRepo = getLocalRepo(repo.getId());
        if (localRepo == null) {
            log.warn("Unable to update/publish the go package into the virtual repository '{}'.", repo.getId());
            throw new BadRequestException("Unable to publish a package into a virtual repository.");
        }
        // A new local handler writes the package into the resolved local repo, not into the
        // virtual repo.
        return new GoLocalRepoHandler().putOrUpdatePackage(localRepo, context, filePath);
    }

    @Override
    public Response latestProjectVersion(Repo<GoWorkContext> repo, String projectName, GoRequestContext context) {
        Version latestVersion = new GoLatestVersionMerger(repoService, propertiesService, repo.getId(), goRemoteRepoHandler, projectName, context).
                getLatestVersionFromMerged();
        if (latestVersion == null) {
            return Response.status(Response.Status.NOT_FOUND)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity("{\"error\": \"not_found\", \"reason\": \"document not found\"}")
                    .build();
        }
        // Version.toString has no "v" prefix, so one is added: 1.2.3 becomes "v1.2.3". versionInfo
        // then normalizes it again, and its 404 is passed through.
        return versionInfo(repo, projectName, "v"+latestVersion.toString(), context);
    }

    @Override
    public boolean isGoSumDbSupported(String repoKey) {
        // If the global switch is off, this returns false for every repo.
        if (!ConstantValues.goSumDbEnabled.getBoolean()) {
            return false;
        }
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo != null) {
            // This is true if any resolved remote member supports the checksum database. With no
            // remotes, anyMatch gives false.
            return virtualRepo.getResolvedRemoteRepos().stream().map(org.talleto.repo.Repo::getKey).anyMatch(goRemoteRepoHandler::isGoSumDbSupported);
        }
        return false;
    }

    @Override
    public Response lookupGoSumDb(String repoKey, String projectName, String version) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo != null) {
            // Remote members are tried in list order, and the first 200 response wins. Non-200
            // responses are dropped. If there is no virtual repo or no success, the result is a
            // 404 with no body.
            for (RemoteRepo remoteRepository : virtualRepo.getRemoteRepositories()) {
                Response response = goRemoteRepoHandler.lookupGoSumDb(remoteRepository.getKey(), projectName, version);
                if (response.getStatus() == 200) {
                    return response;
                }
            }
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    @Override
    public Response goSumDbTile(String repoKey, String tile) {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo != null) {
            for (RemoteRepo remoteRepository : virtualRepo.getRemoteRepositories()) {
                // Tiles use the same first-200-wins search over the remote members.
                Response response = goRemoteRepoHandler.goSumDbTile(remoteRepository.getKey(), tile);
                if (response.getStatus() == 200) {
                    return response;
                }
            }
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    private Repo<GoWorkContext> getLocalRepo(String virtualRepo) {
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(virtualRepo);
        LocalRepoDescriptor defaultDeploymentRepo = virtualRepoDescriptor.getDefaultDeploymentRepo();

        Repo<GoWorkContext> localGoRepo = null;
        // Without a default deployment repo this method returns null, and the caller then refuses
        // the publish.
        if(defaultDeploymentRepo!=null){
            localGoRepo = createLocalGoRepo(defaultDeploymentRepo.getKey());
        }

        return localGoRepo;
    }

    private Repo<GoWorkContext> createLocalGoRepo(String repoKey) {
        // The work context is rooted at the top of the repo key, and the ArtifactoryService is
        // cast to the Go repo type through a raw Repo.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        GoPackageWorkContext workContext = new GoPackageWorkContext(repoPath);
        return (Repo) new ArtifactoryService(workContext, repoKey);
    }
}
