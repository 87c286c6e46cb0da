package org.talleto.addon.conda.repo;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;

import javax.annotation.Nonnull;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.talleto.addon.conda.CondaService;
import org.talleto.addon.conda.repomd.CondaArtifactoryService;
import org.talleto.addon.conda.repomd.CondaPackageWorkContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RealRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.rest.response.JerseyArtifactoryResponse;
import org.iostreams.streams.in.StringInputStream;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.StreamSupportUtils;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.conda.CondaMetadataIndexer;
import org.jalrenor.repomd.conda.CondaWorkContext;
import org.jalrenor.repomd.conda.model.RepoData;
import org.jalrenor.repomd.conda.model.RepoDataPackage;
import org.jalrenor.repomd.conda.rest.CondaRequestContext;
import org.jalrenor.repomd.conda.rest.handler.CondaRepositoryHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Define protocol logic.
 */
public class CondaVirtualRepositoryHandler implements CondaRepositoryHandler {
    private static final Logger log = LoggerFactory.getLogger(CondaVirtualRepositoryHandler.class);
    private InternalRepositoryService repoService;

    public CondaVirtualRepositoryHandler(InternalRepositoryService repositoryService) {
        this.repoService = repositoryService;
    }

    /**
     * If not exists or expired create the merged repodata.json at the virtual
     * and persist it in its same path.
     * Then download it.
     *
     * @return the repodata.json
     */
    @Override
    public Response getRepoData(Repo<CondaWorkContext> repo, String repoDataPath, CondaRequestContext condaRequestContext) {
        String repoKey = repo.getId();
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);

        // An unknown key gets a 404 with a readable message instead of an exception.
        if (virtualRepo == null) {
            String message = "Unable to find Virtual Repository '" + repoKey + "'";
            log.warn(message);
            return Response.status(404).entity(message).build();
        }

        RepoPath repoDataRepoPath = RepoPathFactory.create(repoKey, repoDataPath);

        //try to recalculate the repodata.json of the virtual in case of expiration
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoDataRepoPath);
        // The cache lookup uses a redirect-disabled request, so the answer describes the virtual's
        // own stored file.
        RepoResource resource = virtualRepo.getInfoFromVirtualCache(downloadRequestContext);

        // Rebuild only when the file is missing or expired; otherwise the cached merged file is
        // served unchanged.
        if (!resource.isFound() || virtualRepo.isCachedResourceExpired(resource)) {
            createAndSaveMergedRepoData(repoDataRepoPath, virtualRepo);
        }

        // If no member repository yielded repodata, nothing was persisted, so a first request ends
        // here with 404.
        if (virtualRepo.itemExists(repoDataPath)) {
            return download(repoDataRepoPath, condaRequestContext.getHttpHeaders());
        } else {
            return Response.status(404).build();
        }
    }

    /**
     * Redirects are disabled so info lookups and streams resolve against the repository itself,
     * not a redirect target.
     */
    private DownloadRequestContext getDownloadRequestContext(RepoPath repoDataRepoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.createInternalRequestDisableRedirect(repoDataRepoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    /**
     * Downloads a package or repodata with redirect handling enabled, so the
     * download service follows the redirect and returns the actual resource.
     * Subclasses may override the way the resource is downloaded.
     */
    Response download(RepoPath repoPath, HttpHeaders httpHeaders) {
        try {
            //enable the background handling of the redirect
            DownloadService downloadService = getDownloadService();
            InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestEnableRedirect(repoPath);

            // Only If-Modified-Since is forwarded, so a conditional client request can still be
            // answered as not modified.
            if (httpHeaders.getRequestHeader("If-Modified-Since") != null) {
                req.addHeader("If-Modified-Since", httpHeaders.getHeaderString("If-Modified-Since"));
            }
            JerseyArtifactoryResponse res = new JerseyArtifactoryResponse();

            downloadService.process(req, res);
            return res.build();
        } catch (IOException e) {
            log.error("Unable to retrieve resource from {}", repoPath.toPath());
            log.error("", e);
            return Response.status(500).entity("Unable to retrieve resource").build();
        }
    }

    /**
     * Looked up from the context on every call; package-private so it can be replaced.
     */
    DownloadService getDownloadService() {
        return ContextHelper.get().beanForType(DownloadService.class);
    }

    SecurityService getSecurityService() {
        return ContextHelper.get().beanForType(SecurityService.class);
    }

    /**
     * Use as SU in order to create the merged {@link RepoData} resulted in combining the
     * repodata.json of all the Conda repositories included in the {@param virtualRepo}.
     *
     * @param repoDataPath The repodata.json path of the virtual
     * @param virtualRepo  Conda {@link VirtualRepo}
     */
    public void createAndSaveMergedRepoData(RepoPath repoDataPath, VirtualRepo virtualRepo) {
        // Runs as system so collecting from member repositories and writing the result are not
        // limited by the caller's permissions.
        getSecurityService().doAsSystem(() -> {
            CondaMetadataIndexer condaMetadataIndexer = new CondaMetadataIndexer();
            // A path at the repository root has no parent, giving an empty parent path.
            String parentPath = repoDataPath.getParent() != null ? repoDataPath.getParent().getPath() : "";
            // An empty result persists nothing and leaves any existing file as it is.
            Optional<RepoData> mergedRepoData = collectAndMergeRepoDataModels(repoDataPath, virtualRepo);

            //re-index current repo data packages in the repo
            mergedRepoData.ifPresent(repoData -> {
                RepoData currentRepoData = condaMetadataIndexer.reindexCurrentRepoData(repoData, parentPath);
                CondaService condaService = ContextHelper.get().beanForType(CondaService.class);
                // Writes both files: the full merged model and the one reindexed from it, under
                // the same parent path.
                condaService.persistBothMetadataFiles(virtualRepo.getKey(), parentPath, repoData, currentRepoData);
            });

        });
    }

    /**
     * This method will merge conda repo_data models from all stores of the {@param virtualRepo} into a single instance
     * of {@link RepoData} that will express the correct state of the virtual.
     *
     * @param repoDataPath the RepoPath of the repodata.json
     * @param virtualRepo  the Virtual Conda Repository
     */
    private Optional<RepoData> collectAndMergeRepoDataModels(RepoPath repoDataPath, VirtualRepo virtualRepo) {
        String parentPath = repoDataPath.getParent() != null ? repoDataPath.getParent().getPath() : "";
        // Always collects repodata.json from the requested file's folder, whatever file name was
        // asked for. With an empty parent this becomes "/repodata.json".
        RepoPath repoDataToCollect = RepoPathFactory.create(repoDataPath.getRepoKey(), parentPath + "/" + "repodata.json");


        log.debug("Creating and saving merged repodata for repo {}", virtualRepo.getKey());

        Set<LocalRepo> localRepos = virtualRepo.getResolvedLocalRepos();
        Set<RemoteRepo> remoteRepos = virtualRepo.getResolvedRemoteRepos();
        // Local members are collected before remote ones; the merge order depends on this.
        Set<RepoData> resolvedRepoDataArtifacts = collectRepodataFromAggregatedRepos(repoDataToCollect, localRepos, remoteRepos);

        // With no member data there is nothing to merge, and callers skip persisting.
        return !resolvedRepoDataArtifacts.isEmpty() ? mergeRepoDataModels(resolvedRepoDataArtifacts) : Optional.empty();
    }

    /**
     * Save the recalculated {@link RepoData} json file in the {@param repoDataPath}
     * for the virtual under which is aggregated
     *
     * @param repoDataPath  where the merged repodata.json is stored for the virtual
     * @param repoDataModel the actual merged repodata.json
     */
    public void persistRepodataModel(RepoPath repoDataPath, RepoData repoDataModel) {
        // The JSON is written pretty-printed.
        try (StringInputStream stringInputStream = new StringInputStream(JsonUtils.getInstance().valueToString(repoDataModel, true))) {
            log.debug("Persisting Repodata model in {}", repoDataPath.getPath());
            repoService.saveFileInternal(repoDataPath, stringInputStream);
        } catch (RepoRejectException | IOException e) {
            log.error("Unable to save merged repodata.json in path {}/{}",
                    repoDataPath.getRepoKey(), repoDataPath.getPath(), e);
        }
    }

    /**
     * @return merged {@link RepoData} resulted from merging all the collected RepoData entities
     */
    private Optional<RepoData> mergeRepoDataModels(Set<RepoData> resolvedRepoDataArtifacts) {
        List<RepoData> resolvedRepoDataList = new ArrayList<>(resolvedRepoDataArtifacts);
        // Reversed so the first-resolved repository wins a package key. For [L1, L2, R1] the list
        // becomes [R1, L2, L1]. R1 is the base, L2 overwrites it, and L1 overwrites last.
        Collections.reverse(resolvedRepoDataList);
        // The first model is changed in place and returned as the merge result.
        Optional<RepoData> mergedRepoData = resolvedRepoDataList.stream().findFirst();

        mergedRepoData.ifPresent(repoData -> {
            resolvedRepoDataList.stream().skip(1).forEach(rd -> {
                mergeAndPutAll(repoData.getPackages(), rd.getPackages());
                mergeAndPutAll(repoData.getCondaPackages(), rd.getCondaPackages());
                // Removed entries from all repositories are appended without de-duplication.
                repoData.getRemoved().addAll(rd.getRemoved());
            });
        });

        return mergedRepoData;
    }

    /**
     * Merge the packages of the current repository into the map passed from the caller
     */
    void mergeAndPutAll(@Nonnull SortedMap<String, RepoDataPackage> repoDataPackagesMapResult,
                        SortedMap<String, RepoDataPackage> packagesInCurrentRepository) {
        /**Each entry of packagesInCurrentRepository is put into repoDataPackagesMapResult, replacing
         * an existing entry with the same key. If the replaced entry was revoked, or its depends
         * contain the revocation marker, the new entry is marked the same way*/
        StreamSupportUtils.mapEntriesStream(packagesInCurrentRepository).forEach(entry -> {
            // computeIfPresent runs only for a key that was already present, so a just added entry
            // is not compared with itself.
            RepoDataPackage previous = repoDataPackagesMapResult.putIfAbsent(entry.getKey(), entry.getValue());
            if (previous != null) {
                repoDataPackagesMapResult.computeIfPresent(entry.getKey(),
                        (key, val) -> calculateRemovedAndRevoked(entry, val));
            }
        });
    }

    Set<RepoData> collectRepodataFromAggregatedRepos(RepoPath repoDataPath, Set<LocalRepo> localRepos,
                                                     Set<RemoteRepo> remoteRepos) {

        // LinkedHashSet keeps insertion order for the reversal in mergeRepoDataModels. Models
        // equal to an earlier one are dropped.
        Set<RepoData> resolvedRepoDataArtifacts = new LinkedHashSet<>();

        localRepos.stream()
                .filter(localRepo -> RepoType.Conda.equals(localRepo.getDescriptor().getType()))
                .map(localRepo -> fetchRepoDataModelFromRealRepo(repoDataPath, localRepo))
                .filter(Objects::nonNull)
                .forEachOrdered(resolvedRepoDataArtifacts::add);

        remoteRepos.stream()
                .filter(remoteRepo -> RepoType.Conda.equals(remoteRepo.getDescriptor().getType()))
                .map(remoteRepo -> fetchRepoDataModelFromRealRepo(repoDataPath, remoteRepo))
                .filter(Objects::nonNull)
                .forEachOrdered(resolvedRepoDataArtifacts::add);

        return resolvedRepoDataArtifacts;
    }

    RepoData fetchRepoDataModelFromRealRepo(RepoPath repoDataPath, RealRepo realRepo) {
        Repo<CondaWorkContext> condaRepo = createCondaRepo(realRepo.getKey());

        // The system flag is cleared in finally, so an exception while reading cannot leave the
        // work context elevated.
        condaRepo.getWorkContext().setSystem();
        try {
            if (realRepo.isLocal()) {
                return getRepoDataFromLocal(condaRepo, repoDataPath);
            } else {
                // Any non-local member is handled as a remote repository.
                RemoteRepo remoteRepo = (RemoteRepo) realRepo;
                return getRepoDataFromRemote(remoteRepo, repoDataPath);
            }
        } finally {
            condaRepo.getWorkContext().unsetSystem();
        }

    }

    RepoData getRepoDataFromLocal(Repo<CondaWorkContext> condaRepo, RepoPath repoDataPath) {

        // A local without noarch/repodata.json still contributes an empty noarch model, so the
        // merge includes it.
        if (repoDataPath.getPath().endsWith("noarch/repodata.json") && !condaRepo.exists(repoDataPath.getPath())) {
            CondaMetadataIndexer indexer = new CondaMetadataIndexer();

            return indexer.createNewRepoData("noarch");
        }
        // For other folders a missing file yields null, and the caller's nonNull filter drops it.
        if (!condaRepo.exists(repoDataPath.getPath())) {
            return null;
        }

        try (InputStream resourceStream = condaRepo.read(repoDataPath.getPath())) {
            // A null stream or a read or parse failure yields null, the same as a missing file.
            if (resourceStream != null) {
                return JsonUtils.getInstance().readValue(resourceStream, RepoData.class);
            }
        } catch (IOException e) {
            log.error("Unable to fetch repodata.json from repository {}", repoDataPath.getRepoKey(), e);
        }
        return null;
    }

    /**
     * Read the {@link RepoData} json file from the {@param remoteRepo}
     *
     * @param remoteRepo   the RemoteRepo
     * @param repoDataPath where to retrieve the repodata.json
     * @return the deserialized {@link RepoData} entity
     */
    RepoData getRepoDataFromRemote(RemoteRepo remoteRepo, RepoPath repoDataPath) {
        RepoResource remoteRepoResource = getRemoteRepoResource(remoteRepo, repoDataPath);

        // A resource the remote cannot find contributes nothing to the merge.
        if (!remoteRepoResource.isFound()) {
            return null;
        }
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoDataPath);

        // Both the handle and its stream are closed when reading ends, on success or failure.
        try (ResourceStreamHandle resourceStreamHandle = remoteRepo.getResourceStreamHandle(downloadRequestContext, remoteRepoResource);
             InputStream resourceStream = resourceStreamHandle.getInputStream()) {
            if (resourceStream != null) {
                return JsonUtils.getInstance().readValue(resourceStream, RepoData.class);
            }
        } catch (IOException | RepoRejectException e) {
            log.error("Unable to fetch repodata.json from repository {}", remoteRepo.getKey(), e);
        }
        return null;
    }

    /**
     * Retrieve the {@link RepoResource}
     *
     * @return the Remote Repository Resource
     */
    private RepoResource getRemoteRepoResource(RemoteRepo remoteRepo, RepoPath artifactRepoPath) {
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(artifactRepoPath);
        return remoteRepo.getInfo(downloadRequestContext);
    }

    /**
     * Download the package from the right aggregated store
     *
     * @param packagePath          the path of the package
     * @return the download response of the package
     */
    @Override
    public Response downloadPackage(Repo<CondaWorkContext> repo, String packagePath, CondaRequestContext condaRequestContext) {
        String repoKey = repo.getId();
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);

        // Same handling as getRepoData: an unknown virtual key gives a 404 with a message.
        if (virtualRepo == null) {
            String message = "Unable to find Virtual Repository '" + repoKey + "'";
            log.warn(message);
            return Response.status(404).entity(message).build();
        }
        RepoPath artifactPath = RepoPathFactory.create(repoKey, packagePath);
        return download(artifactPath, condaRequestContext.getHttpHeaders());
    }

    /**
     * @return new instance of repository service
     */
    Repo<CondaWorkContext> createCondaRepo(String repoKey) {
        // Each call builds a new service over a work context rooted at the repository's top level.
        RepoPath repoPath = RepoPathFactory.create(repoKey);
        CondaWorkContext condaWorkContext = new CondaPackageWorkContext(repoPath);
        return new CondaArtifactoryService(condaWorkContext, repoKey);
    }

    /**
     * Method to carry the revoked state of the existing package over to the
     * package that replaces it
     *
     * @param entry - in mergeAndPutAll()
     * @param val   - in mergeAndPutAll()
     * @return RepoDataPackage which is to be set as value of particular key to repoDataPackagesMapResult
     */
    private RepoDataPackage calculateRemovedAndRevoked(Map.Entry<String, RepoDataPackage> entry, RepoDataPackage val) {
        RepoDataPackage repoDataPackageToSet = entry.getValue();

        // If the replaced package was revoked, its replacement is marked revoked too.
        if (val.isRevoked()) {
            repoDataPackageToSet.setRevoked(true);
        }
        // The revocation marker in depends is carried over by appending it to the new package's
        // depends.
        if (val.getDepends().contains("package_has_been_revoked")) {
            repoDataPackageToSet.setDepends(ImmutableList.<String>builder()
                    .addAll(repoDataPackageToSet.getDepends())
                    .add("package_has_been_revoked")
                    .build());
        }
        // Returns the incoming package, possibly modified; the replaced value is dropped from the
        // map.
        return entry.getValue();
    }
}
