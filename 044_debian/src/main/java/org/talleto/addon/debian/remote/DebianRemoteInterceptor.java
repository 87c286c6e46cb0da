package org.talleto.addon.debian.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import lombok.NonNull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.debian.DebianUtils;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.RepoResource;
import org.talleto.mime.DebianNaming;
import org.talleto.repo.InternalRepoPathFactory;
import org.talleto.repo.RepoPath;
import org.talleto.repo.remote.interceptor.ExpiryAction;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.resource.RemoteRepoResource;
import org.talleto.resource.ResourceStreamHandle;
import org.talleto.util.HttpUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Handles Remote Debian repositories to ensure each of the index files is up to date, release GPG, packages etc.
 */
public class DebianRemoteInterceptor implements RemoteRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(DebianRemoteInterceptor.class);
    private static final Logger debLog = LoggerFactory.getLogger("DEBLOG");
    private RepositoryService repositoryService;

    @Autowired
    public DebianRemoteInterceptor(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    /**
     * Logs the download of a Debian index file and zaps cached index files that no longer match it.
     *
     * @param remoteResource The downloaded resource into the cache
     */
    @Override
    public void afterRemoteDownload(RepoResource remoteResource) {
        if (shouldTakeAction(remoteResource)) {
            RepoPath repoPath = remoteResource.getRepoPath();
            IndexType type = IndexType.getType(repoPath.getName());
            String msg = "IP '{}' downloaded file '{}'";
            switch (type) {
                case sourcesIndex:
                case contentsIndex:
                case packageIndex:
                case i18nIndex:
                    debLog.debug(msg, HttpUtils.getRemoteClientAddress(), repoPath);
                    // The Release and InRelease files are checked separately, so a stale Release
                    // does not force out a matching InRelease, and the reverse.
                    if (!isPackageExistsInIndex(repoPath, false)) {
                        //remove the release GPG and release from the cache
                        zapSigningIndex(repoPath);
                        zapReleaseIndex(repoPath);
                    }
                    // Zap InRelease if the package could not be found in it
                    if (!isPackageExistsInIndex(repoPath, true)) {
                        zapInReleaseIndex(repoPath);
                    }
                    break;
                case releaseGpgIndex:
                    debLog.debug(msg, HttpUtils.getRemoteClientAddress(), repoPath);
                    break;
                case releaseIndex:
                    debLog.debug(msg, HttpUtils.getRemoteClientAddress(), repoPath);
                    // The new Release file is checked against the cached package indexes first;
                    // cached indexes whose MD5 differs are zapped.
                    validateReleasePackages(repoPath);
                    // Remove GPG on the cached Release index
                    zapSigningIndex(repoPath);
                    break;
                case inRelease:
                    debLog.debug(msg, HttpUtils.getRemoteClientAddress(), repoPath);
                    // No GPG file exists for inRelease files. The GPG signature is embedded in the InRelease file
                    validateInReleasePackages(repoPath);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public ExpiryAction shouldExpireCachedResource(@NonNull RepoResource cachedResource,
            @NonNull RepoResource remoteResource) {
        // Non-Debian repositories are left to the next interceptor.
        if (!shouldTakeAction(remoteResource)) {
            return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
        }
        // A cache entry that is not yet expired stops the chain and is kept as is.
        if (cachedResource.isExpired() && remoteResource instanceof RemoteRepoResource) {
            String remoteEtag = remoteResource.getEtag();
            String cacheEtag = cachedResource.getEtag();
            //The ETag might not exist for the cache resources.
            //Log the differences to see if they can be understood
            if (ConstantValues.debianRemoteETagSupport.getBoolean() &&
                    StringUtils.isNotBlank(remoteEtag) && StringUtils.isNotBlank(cacheEtag)) {
                boolean etagsAreDifferent = !StringUtils.equals(remoteEtag, cacheEtag);
                if (etagsAreDifferent) {
                    logExpiredResource(cachedResource, remoteResource);
                    return ExpiryAction.EXPIRE;
                } else {
                    logSameEtag(cachedResource);
                    return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
                }
            }
            return ExpiryAction.DONT_EXPIRE_CONTINUE_NEXT;
        }

        return ExpiryAction.DONT_EXPIRE_STOP;
    }

    private void logExpiredResource(RepoResource cachedResource, RepoResource remoteResource) {
        if (log.isDebugEnabled()) {
            log.debug("Found debian index with cached ETag of '{}' and remote ETag of '{}', cache age is '{}', cache" +
                            " modified date '{}' and remote modified date '{}'", cachedResource.getEtag(),
                    remoteResource.getEtag(), cachedResource.getCacheAge(), cachedResource.getLastModified(),
                    remoteResource.getLastModified());
        }
    }

    private void logSameEtag(RepoResource cachedResource) {
        if (log.isDebugEnabled()) {
            log.debug("Found debian index with same ETag '{}' at '{}'. Using the cached resource",
                    cachedResource.getEtag(), cachedResource.getRepoPath());
        }
    }

    /**
     * Checks the cached Release file's MD5Sum entries against the cached packages and zaps the
     * Release file if validation fails.
     */
    private void validateReleasePackages(RepoPath repoPath) {
        RepoPath baseRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey() + "-cache", repoPath.getPath());
        RepoPath releasePath = DebianUtils.resolveReleaseIndexPath(baseRepoPath);
        boolean allGood = validatePackages(releasePath);
        if (!allGood) {
            zapReleaseIndex(repoPath);
        }
    }

    /**
     * Same lookup as validateReleasePackages, but against the InRelease file, which carries its
     * own embedded signature.
     */
    private void validateInReleasePackages(RepoPath repoPath) {
        RepoPath baseRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey() + "-cache", repoPath.getPath());
        RepoPath inReleasePath = DebianUtils.resolveInReleaseIndexPath(baseRepoPath);
        boolean allGood = validatePackages(inReleasePath);
        if (!allGood) {
            zapInReleaseIndex(repoPath);
        }
    }

    /**
     * Returns false when the index cannot be read or a line fails to parse; the caller then zaps
     * that index.
     */
    private boolean validatePackages(RepoPath indexPath) {
        try (ResourceStreamHandle releaseFile = repositoryService.getResourceStreamHandle(indexPath)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(releaseFile.getInputStream()));
            String line;
            boolean md5Start = false;
            boolean md5End = false;
            boolean packagesOK = true;
            // Only the entries of the MD5Sum section are checked
            while (!md5End && packagesOK && (line = reader.readLine()) != null) {
                // md5End is computed before the entry check so that a SHA1:/SHA256: header line is
                // never parsed as an entry.
                md5End = line.startsWith("SHA1:") || line.startsWith("SHA256:");
                if (md5Start && !md5End) {
                    // An entry has the form "<md5> <size> <path>" with one or more spaces between
                    // fields, e.g. "abc 1234 main/binary-amd64/Packages" gives checksum "abc" and
                    // path "main/binary-amd64/Packages". A line with fewer than three fields
                    // throws and fails the whole index.
                    String[] tokens = line.trim().split(" +");
                    String checksum = tokens[0];
                    String path = tokens[2];
                    if (!validatePackage(indexPath, path, checksum)) {
                        packagesOK = false;
                    }
                }
                // Set after the entry check so the "MD5Sum:" header line itself is skipped and
                // parsing starts on the next line.
                md5Start = md5Start || line.startsWith("MD5Sum:");
            }
            return packagesOK;
        } catch (Exception e) {
            log.error("Unable to validate package '{}': {}", indexPath, e.getMessage());
            log.debug("Unable to validate package: " + e.getMessage(), e);
        }
        return false;
    }
    /**
     * This method checks the checksum of the 'package' found in the 'indexPath' index file represented by 'path'.
     * If the checksum doesn't match, the package is corrupted and is zapped.
     *
     * @param indexPath Index file path
     * @param path Package path from the index file
     * @param checksum Package checkum from the index file
     * @return Always true
     * @throws IOException
     */
    private boolean validatePackage(RepoPath indexPath, String path, String checksum) throws IOException {
        // Package paths in the index are resolved relative to the index file's folder.
        RepoPath baseRepoPath = indexPath.getParent();
        if (baseRepoPath != null) {
            RepoPath packagesFilePath = InternalRepoPathFactory.create(baseRepoPath, path);
            if (!repositoryService.exists(packagesFilePath)) {
                // A package missing from the cache counts as consistent, since there is nothing
                // stale to remove.
                return true;
            }
            FileInfo pkgFile = repositoryService.getFileInfo(packagesFilePath);
            String pkgChecksum = pkgFile.getChecksumsInfo().getMd5();
            boolean checksumsMatch = StringUtils.equals(pkgChecksum, checksum);
            if (!checksumsMatch) {
                log.debug("Found discrepancy in package '{}' with last modified date '{}', " +
                                "local checksum '{}' and release checksum '{}' in release file '{}'", packagesFilePath,
                        pkgFile.getLastModified(), pkgChecksum, checksum, indexPath);
                // On a mismatch only the cached package file is zapped; the index is kept and the
                // method still returns true.
                repositoryService.zap(packagesFilePath);
            }
        }
        return true;
    }

    /**
     * Check if the package as it exists in the cache exists in the 'index' file it was downloaded with
     *
     * @param packagesPath The package RepoPath
     * @return True, if the package exists, false otherwise
     */
    private boolean isPackageExistsInIndex(RepoPath packagesPath, boolean inReleaseFile) {
        // Cached artifacts live in the repository keyed "<repoKey>-cache".
        RepoPath packagesCachePath = InternalRepoPathFactory.create(packagesPath.getRepoKey() + "-cache", packagesPath
                .getPath());
        RepoPath indexPath = inReleaseFile ?
                DebianUtils.resolveInReleaseIndexPath(packagesCachePath) :
                DebianUtils.resolveReleaseIndexPath(packagesCachePath);
        if (!repositoryService.exists(indexPath)) {
            // With no cached index to compare against, the package counts as present, so nothing
            // is zapped.
            return true;
        }
        try (ResourceStreamHandle releaseFile = repositoryService.getResourceStreamHandle(indexPath)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(releaseFile.getInputStream()));
            String line;
            String pkgMD5 = repositoryService.getFileInfo(packagesCachePath).getChecksumsInfo().getMd5();
            while ((line = reader.readLine()) != null) {
                // Matches any trimmed index line that begins with the package's MD5, whatever
                // section it is in.
                if (StringUtils.startsWith(line.trim(), pkgMD5)) {
                    return true;
                }
            }
            // We got to the end of the Release file without finding the package's MD5, hence - it was not found
            log.debug("Package '{}' with checksum '{}' could not be found in release file '{}'", packagesCachePath,
                    pkgMD5, indexPath);
            return false;
        } catch (Exception e) {
            log.error("Unable to check if package exists in index '{}': {}", indexPath, e.getMessage());
            log.debug("Unable to check if package exists in index: " + e.getMessage(), e);
        }
        // A read failure reports "not found", which makes afterRemoteDownload zap the related
        // index files.
        return false;
    }

    /**
     * Zap only when present so a missing file is a no-op.
     */
    private void zapReleaseIndex(RepoPath repoPath) {
        RepoPath baseRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey() + "-cache", repoPath.getPath());
        RepoPath releasePath = DebianUtils.resolveReleaseIndexPath(baseRepoPath);
        if (repositoryService.exists(releasePath)) {
            repositoryService.zap(releasePath);
        }
    }

    private void zapSigningIndex(RepoPath repoPath) {
        RepoPath baseRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey() + "-cache", repoPath.getPath());
        RepoPath signingPath = DebianUtils.resolveSigningFilePath(baseRepoPath);
        if (repositoryService.exists(signingPath)) {
            repositoryService.zap(signingPath);
        }
    }

    private void zapInReleaseIndex(RepoPath repoPath) {
        RepoPath baseRepoPath = InternalRepoPathFactory.create(repoPath.getRepoKey() + "-cache", repoPath.getPath());
        RepoPath inReleasePath = DebianUtils.resolveInReleaseIndexPath(baseRepoPath);
        if (repositoryService.exists(inReleasePath)) {
            repositoryService.zap(inReleasePath);
        }
    }

    private boolean shouldTakeAction(RepoResource remoteResource) {
        // An unknown repository key yields no descriptor and so no action.
        RepoDescriptor descriptor = repositoryService.repoDescriptorByKey(remoteResource.getRepoPath().getRepoKey());
        return descriptor != null && descriptor.getType().equals(RepoType.Debian);
    }


    /**
     * Enumerates the type and importance of each one of the index file of the debian repository
     * <ul>
     * <li>releaseIndex - The Release file - MUST exist</li>
     * <li>releaseGpgIndex - The gpg signature to the Release file - MUST exist</li>
     * <li>packageIndex - The master packages that file - MUST exist if any deb packages exist</li>
     * <li>sourcesIndex - The sources index - MAY exist by user request</li>
     * <li>i18nIndex - The master internationalization index file - MAY exist by user request</li>
     * <li>contentsIndex - The contents index file - MAY exist by user request</li>
     * <li>inRelease - The in release file - MUST exist if any deb packages exist</li>
     * <li>notIndex - Not an interesting file, not related to the Debian repository operation</li>
     * </ul>
     */
    public enum IndexType {
        releaseIndex, releaseGpgIndex, packageIndex, sourcesIndex, i18nIndex, contentsIndex, inRelease, notIndex;

        public static IndexType getType(String name) {
            // Checked first so that, should a name satisfy both tests, InRelease takes precedence
            // over Release.
            if (DebianNaming.isInRelease(name)) {
                return inRelease;
            }
            if (DebianNaming.isReleaseIndex(name)) {
                return releaseIndex;
            } else if (DebianNaming.isSigningFile(name)) {
                return releaseGpgIndex;
            } else if (DebianNaming.isPackagesIndex(name)) {
                return packageIndex;
            } else if (DebianNaming.isSourcesIndex(name)) {
                return sourcesIndex;
            } else if (DebianNaming.isTranslationIndex(name)) {
                return i18nIndex;
            } else if (DebianNaming.isContentIndex(name)) {
                return contentsIndex;
            }
            return notIndex;
        }
    }
}
