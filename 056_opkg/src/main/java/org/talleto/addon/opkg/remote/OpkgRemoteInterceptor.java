/*
 * After a remote opkg repository downloads a file, passes the paths of related index files to
 * DpkgUtils.zapFile together with the download's resource info. The downloaded file name is
 * classified as a packages index, a stamps file or a signature file, and each kind clears the
 * other two kinds for the same folder. Packages files are looked up under the repository's own
 * key, while stamps and signature files are looked up under its "-cache" key. Nothing is done
 * unless OpkgUtils reports opkg support for the repository.
 */
package org.talleto.addon.opkg.remote;

import java.util.List;

import org.talleto.addon.dpkgcommon.DpkgUtils;
import org.talleto.addon.opkg.OpkgUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.mime.DebianNaming;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.resource.RepoResourceInfo;
import org.springframework.beans.factory.annotation.Autowired;

public class OpkgRemoteInterceptor implements RemoteRepoInterceptor {

    private RepositoryService repoService;

    @Autowired
    public OpkgRemoteInterceptor(RepositoryService repoService) {
        this.repoService = repoService;
    }

    @Override
    public void afterRemoteDownload(RepoResource remoteResource) {
        if (shouldTakeAction(remoteResource)) {
            RepoPath repoPath = remoteResource.getRepoPath();
            // Only the file name is classified; the folder it sits in decides which sibling
            // indexes are cleared.
            IndexType type = IndexType.getType(repoPath.getName());
            // each downloaded index expires the other index kinds of the same location
            switch (type) {
                case PACKAGES_INDEX:
                    tryToZapSigningIndex(remoteResource, repoPath);
                    tryToZapPackagesStamps(remoteResource, repoPath);
                    break;
                case PACKAGES_STAMPS:
                    tryToZapTrivialPackages(remoteResource, repoPath);
                    tryToZapSigningIndex(remoteResource, repoPath);
                    break;
                case PACKAGES_SIG_FILE:
                    tryToZapTrivialPackages(remoteResource, repoPath);
                    tryToZapPackagesStamps(remoteResource, repoPath);
                    break;
                // Non-index downloads need no clearing.
                case NOT_INDEX:
                default:
                    break;
            }
        }
    }

    private boolean shouldTakeAction(RepoResource remoteResource) {
        // The descriptor is looked up among all repositories, not only local ones.
        RepoDescriptor descriptor = repoService.repoDescriptorByKey(remoteResource.getRepoPath().getRepoKey());
        return OpkgUtils.isEnableOpkgSupport(descriptor);
    }

    private void tryToZapTrivialPackages(RepoResource remoteResource, RepoPath repoPath) {
        // Packages files are looked up in the downloaded file's folder, which is its parent; the
        // path itself is used only when it has no parent and is the root.
        if (repoPath.getParent() != null) {
            zapPackagesFiles(remoteResource, repoPath.getParent());
        } else {
            if (repoPath.isRoot()) {
                zapPackagesFiles(remoteResource, repoPath);
            }
        }
    }

    private void zapPackagesFiles(RepoResource remoteResource, RepoPath containingRepoPath) {
        RepoResourceInfo remoteResourceInfo = remoteResource.getInfo();
        // One folder can yield several packages file paths, and each one is cleared separately.
        List<RepoPath> paths = OpkgUtils.createPackagesPaths(containingRepoPath);
        paths.forEach(packagesFilePath -> DpkgUtils.zapFile(repoService, remoteResourceInfo, packagesFilePath));
    }

    private void tryToZapPackagesStamps(RepoResource remoteResource, RepoPath repoPath) {
        // Stamps and signature files are looked up under the repo key plus "-cache", in the folder
        // of the downloaded file; for example, "opkg-remote" becomes "opkg-remote-cache". Packages
        // files use the plain key.
        RepoPath baseRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey() + "-cache",
                repoPath.getParent().getPath());
        RepoPath inReleasePath = OpkgUtils.getPackagesStampsPath(baseRepoPath);
        DpkgUtils.zapFile(repoService, remoteResource.getInfo(), inReleasePath);
    }

    private void tryToZapSigningIndex(RepoResource remoteResource, RepoPath repoPath) {
        RepoResourceInfo remoteResourceInfo = remoteResource.getInfo();
        // Signature files use the same "-cache" key and folder as the stamps lookup, but a folder
        // can yield several signature paths.
        RepoPath baseRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey() + "-cache",
                repoPath.getParent().getPath());
        List<RepoPath> sigPaths = OpkgUtils.createPackagesSigPaths(baseRepoPath);
        sigPaths.forEach(packagesFilePath -> DpkgUtils.zapFile(repoService, remoteResourceInfo, packagesFilePath));
    }

    public enum IndexType {
        PACKAGES_INDEX,
        PACKAGES_STAMPS,
        PACKAGES_SIG_FILE,
        NOT_INDEX;

        /**
         * Signature names are tested first, so a name that also passes the packages-index test is
         * still classified as a signature.
         */
        public static IndexType getType(String name) {
            if (OpkgUtils.isSigningFile(name)) {
                return PACKAGES_SIG_FILE;
            }
            if (DebianNaming.isPackagesIndex(name)) {
                return PACKAGES_INDEX;
            }
            if (OpkgUtils.isPackageStamps(name)) {
                return PACKAGES_STAMPS;
            }
            return NOT_INDEX;
        }
    }
}
