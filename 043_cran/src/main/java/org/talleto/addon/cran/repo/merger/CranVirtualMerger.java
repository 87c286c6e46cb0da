/*
 * Builds one merged CRAN PACKAGES index for a virtual repository from the same relative path in
 * each of its resolved CRAN repositories. merge reads local repositories first and then remote
 * ones, skipping any that the current user cannot read. It parses each stream and folds it into
 * mergedResults, keeping the newer version for each key. saveIndexFile writes the accumulated
 * result to a given path, and calling it before merge writes an empty index, so each instance
 * carries the state of a single merge.
 */
package org.talleto.addon.cran.repo.merger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.talleto.api.repo.exception.RepoRejectException;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.repo.LocalRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.DownloadRequestContext;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.sapi.fs.VfsFile;
import org.jalrenor.repomd.cran.model.CranMetadata;
import org.jalrenor.repomd.cran.model.CranMetadataKey;
import org.jalrenor.repomd.cran.model.CranPackagesMetadata;
import org.jalrenor.repomd.cran.utils.CranPackagesParser;
import org.jalrenor.repomd.cran.utils.CranVersionComparator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CranVirtualMerger {
    private static final Logger log = LoggerFactory.getLogger(CranVirtualMerger.class);

    /**
     * Null until the first non-null parsed metadata arrives, and that object then becomes the
     * accumulator and is changed in place by later merges.
     */
    private CranPackagesMetadata mergedResults;

    private final InternalRepositoryService repoService;
    private final AuthorizationService authorizationService;
    private final String repoKey;
    /**
     * Repository-relative location of the PACKAGES file, used both to read from each member
     * repository and for its read-permission check.
     */
    private String path;

    public CranVirtualMerger(InternalRepositoryService repoService, AuthorizationService authService,
          String repoKey, String path) {
        this.repoService = repoService;
        this.authorizationService = authService;
        this.repoKey = repoKey;
        this.path = path;
    }

    public void merge() {
        VirtualRepo virtualRepo = repoService.virtualRepositoryByKey(repoKey);
        if (virtualRepo == null) {
            log.warn("Unable to find the virtual repository '{}'", repoKey);
            return;
        }
        log.debug("Start merging CRAN PACKAGES metadata files under virtual repo {}", repoKey);
        mergePackagesUnderRepo(virtualRepo);
        log.debug("Merging CRAN PACKAGES metadata files under virtual repo {} ended successfully", repoKey);
    }

    private void mergePackagesUnderRepo(VirtualRepo virtualRepo) {
        // Locals are merged before remotes, and the first metadata parsed becomes the base that
        // later ones are folded into.
        Set<LocalRepo> resolvedLocalRepos = virtualRepo.getResolvedLocalRepos();
        for (LocalRepo localRepo : resolvedLocalRepos) {
            if (isCranRepo(localRepo.getDescriptor())) {
                mergeLocal(localRepo);
            }
        }
        Set<RemoteRepo> resolvedRemoteRepos = virtualRepo.getResolvedRemoteRepos();
        for (RemoteRepo remoteRepo : resolvedRemoteRepos) {
            if (isCranRepo(remoteRepo.getDescriptor())) {
                mergeRemote(remoteRepo);
            }
        }
    }

    private boolean isCranRepo(RepoDescriptor descriptor) {
        return RepoType.CRAN.equals(descriptor.getType());
    }

    private void mergeLocal(LocalRepo localRepo) {
        // A repo the current user cannot read at this path is left out of the merged index without
        // any log entry.
        if (!hasReadPermissions(localRepo.getKey())) {
            return;
        }
        // try-with-resources skips closing a null resource, which
        // getPackagesFileInputStreamFromLocal returns when no file comes back. Only IOException is
        // caught here, and it is logged as a close error.
        try (InputStream is = getPackagesFileInputStreamFromLocal(localRepo)) {
            CranPackagesMetadata packagesMetadata = CranPackagesParser.parse(is);
            mergePackagesMetadata(packagesMetadata);
        } catch (IOException e) {
            log.warn("Error while closing resource: {}", e.getMessage());
            log.debug("Error while closing resource", e);
        }
    }

    private InputStream getPackagesFileInputStreamFromLocal(LocalRepo repo) {
        VfsFile file = repo.getImmutableFile(RepoPathFactory.create(repo.getKey(), path));
        return file != null ? file.getStream() : null;
    }

    private void mergeRemote(RemoteRepo remoteRepo) {
        if (!hasReadPermissions(remoteRepo.getKey())) {
            return;
        }
        try (InputStream is = getPackagesFileInputStreamFromRemote(remoteRepo)) {
            CranPackagesMetadata packagesMetadata = CranPackagesParser.parse(is);
            mergePackagesMetadata(packagesMetadata);
        } catch (IOException e) {
            log.warn("Error while closing resource: {}", e.getMessage());
            log.debug("Error while closing resource", e);
        }
    }

    private InputStream getPackagesFileInputStreamFromRemote(RemoteRepo repo) {
        RepoPath repoPath = RepoPathFactory.create(repo.getKey(), path);
        DownloadRequestContext downloadRequestContext = getDownloadRequestContext(repoPath);
        // getInfo runs first because the stream handle is requested for that specific resource.
        // Any failure while opening the handle is logged at debug level and yields a null stream.
        RepoResource resource = repo.getInfo(downloadRequestContext);
        try {
            ResourceStreamHandle handle = repoService.getResourceStreamHandle(downloadRequestContext, repo, resource);
            return handle != null ? handle.getInputStream() : null;
        } catch (Exception e) {
            log.debug("Couldn't read " +
                  "PACKAGES file in remote repository " + repo.getKey(), e);
            return null;
        }
    }

    private boolean hasReadPermissions(String repoKey) {
        RepoPath repoPath = RepoPathFactory.create(repoKey, path);
        return authorizationService.canRead(repoPath);
    }

    private DownloadRequestContext getDownloadRequestContext(RepoPath repoPath) {
        InternalArtifactoryRequest internalArtifactoryRequest = InternalRequestFactory.
              createInternalRequestDisableRedirect(repoPath);
        return new DownloadRequestContext(internalArtifactoryRequest);
    }

    private void mergePackagesMetadata(CranPackagesMetadata packagesMetadata) {
        if (packagesMetadata == null) {
            return;
        }
        if (mergedResults == null) {
            mergedResults = packagesMetadata;
        } else {
            // Example: if the stored entry for a key has version 1.0 and this repo's entry for the
            // same key has 1.2, the stored one is replaced, and keys missing from mergedResults
            // are added as they are.
            for (Map.Entry<CranMetadataKey, CranMetadata> entry : packagesMetadata.entries.entrySet()) {
                CranMetadata oldPackageMetadata = mergedResults.entries.get(entry.getKey());
                if (oldPackageMetadata != null) {//Pkg On hash table
                    if (isAfter(entry.getValue(), oldPackageMetadata)) {
                        mergedResults.entries.put(entry.getKey(), entry.getValue());
                    }
                } else {//Pkg not found in hash table
                    mergedResults.entries.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    private boolean isAfter(CranMetadata currentPackageMetadata, CranMetadata newPackageMetadata) {
        // The first argument is the incoming entry and the second is the stored one, so the result
        // is true when the incoming version comes after the stored version.
        return CranVersionComparator.isAfter(currentPackageMetadata.version, newPackageMetadata.version);
    }

    public void saveIndexFile(RepoPath indexFile) throws RepoRejectException, IOException {
        // When no readable PACKAGES file was merged, or merge has not run, an empty metadata
        // object is written so that the index file is still saved.
        if (mergedResults == null) {
            mergedResults = new CranPackagesMetadata();
        }
        repoService.saveFileInternal(indexFile, mergedResults.stream());
    }

}
