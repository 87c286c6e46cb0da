/*
 * Controls and reacts to remote downloads for Gems repositories. isRemoteDownloadAllowed lets a
 * Gems remote fetch only gem-shaped paths. When the compact index is enabled, afterRemoteDownload
 * keeps the cached 'versions' file and the 'info/' entries consistent with each other. A
 * downloaded 'versions' file is checked by size and MD5 against the latest etag that GemsService
 * holds. If it shrank or its hash changed, all infos and etags are dropped; if it grew and its old
 * prefix still matches, only the infos of packages in the appended part are zapped. A downloaded
 * info file whose MD5 differs from its package's recorded checksum zaps the cached 'versions'.
 */
package org.talleto.addon.gems.repo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.gems.GemsService;
import org.talleto.addon.gems.metadata.GemsCompactUtils;
import org.talleto.addon.gems.model.EtagEntry;
import org.talleto.addon.gems.model.VersionsEntry;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.checksum.ChecksumType;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.RemoteRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.RepoResource;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.remote.interceptor.RemoteRepoInterceptor;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.resource.ResourceStreamHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GemsRemoteRepoInterceptor implements RemoteRepoInterceptor {
    private static final Logger log = LoggerFactory.getLogger(GemsRemoteRepoInterceptor.class);

    @Override
    public boolean isRemoteDownloadAllowed(RemoteRepoDescriptor descriptor, RepoPath remoteRepoPath) {
        // Only Gems remotes are filtered; any other repo type falls through to the unconditional
        // true at the end.
        if (descriptor.getType().equals(RepoType.Gems)) {
            String path = remoteRepoPath.getPath();
            // A path passes if any one prefix or the calculated-index check matches, e.g.
            // "gems/rake-13.0.gem" passes on the first test alone.
            boolean validGemPath = path.startsWith("gems")
                    || path.startsWith("quick/Marshal.4.8")
                    || GemSpecsIndexChecker.isCalculatedIndexPath(path)
                    || path.startsWith(".dependencies");
            if (!validGemPath) {
                log.debug("Veto on remote download of path {}: Not a valid GEM resource", remoteRepoPath);
            }
            return validGemPath;
        }
        return true;
    }

    @Override
    public void afterRemoteDownload(RepoResource remoteResource) {
        // With the compact index disabled, no etag or checksum state is touched at all.
        if(!ConstantValues.gemsCompactIndexEnabled.getBoolean()) {
            return;
        }
        String path = remoteResource.getRepoPath().getPath();
        // Only the exact path "versions" or paths under "info/" are handled, e.g. "info/rake"
        // continues while "versions.bak" returns here.
        if (!path.equals("versions") && !path.startsWith("info/")) {
            return;
        }
        String repoKey = remoteResource.getRepoPath().getRepoKey();
        // The downloaded resource's MD5 serves as its etag, both for the stored EtagEntry and for
        // comparison with per-package checksums.
        String md5 = remoteResource.getInfo().getChecksumsInfo().getMd5();
        GemsService gemsService = ContextHelper.get().beanForType(GemsService.class);
        InternalRepositoryService repoService = ContextHelper.get().beanForType(InternalRepositoryService.class);
        LocalCacheRepo localCacheRepo =
                repoService.remoteRepositoryByKey(remoteResource.getRepoPath().getRepoKey()).getLocalCacheRepo();
        // Without a local cache there are no cached infos or versions to reconcile.
        if (localCacheRepo == null) {
            return;
        }

        if (path.equals("versions")) {
            // zapInfosIfNeeded returns false only when size and MD5 both equal the latest etag; in
            // every other case the new MD5 and size are queued as the latest etag.
            boolean shouldAddChecksum = zapInfosIfNeeded(remoteResource, gemsService, repoService, repoKey, localCacheRepo);
            log.trace("afterRemoteDownload to repo {}: md5={}, shouldAddChecksum={}", repoKey, md5, shouldAddChecksum);
            if (shouldAddChecksum) {
                long size = remoteResource.getInfo().getSize();
                gemsService.addEtagForGems(new GemsChecksumWorkItem(repoKey, new EtagEntry(md5, size)));
            }
        } else {
            // The info file's name is the package name, and the expected checksum is the one
            // recorded from that package's line in 'versions'; a mismatch means the cached
            // 'versions' no longer agrees with this info.
            String checksumFromRepoIndex = gemsService.getPackageInfoChecksum(repoKey, remoteResource.getRepoPath().getName());
            if (!StringUtils.equals(checksumFromRepoIndex, md5)) {
                zapVersions(repoKey, repoService, localCacheRepo);
            }
        }
    }

    /**
     * Decides whether the downloaded 'versions' becomes the new latest etag, zapping info entries
     * along the way. With no stored etag it returns true without zapping; a smaller file or an
     * equal-size file with a different MD5 wipes everything.
     */
    private boolean zapInfosIfNeeded(RepoResource remoteResource, GemsService gemsService, InternalRepositoryService repoService, String remoteRepoKey, LocalCacheRepo localCacheRepo) {
        EtagEntry latestEtag = gemsService.getLatestEtag(remoteRepoKey);
        if (latestEtag == null) {
            return true;
        }
        if (remoteResource.getSize() < latestEtag.getSize()) {
            //invalidate our gems cache. The versions file has been changed on remote and its smaller then ours
            invalidateStashAndInfos(localCacheRepo.getKey(), remoteRepoKey, repoService, gemsService);
            return true;
        }

        if (remoteResource.getSize() == latestEtag.getSize()) {
            //Need to check the etag.
            if (!remoteResource.getInfo().getMd5().equals(latestEtag.getChecksum())) {
                //If etags are not equal, clear the etags and zap the info folder
                invalidateStashAndInfos(localCacheRepo.getKey(), remoteRepoKey, repoService, gemsService);
                return true;
            } else {
                //the files are the same size and checksums are equal
                return false;
            }
        }
        //remote versions is bigger then we had. If new data was only appended to the bottom of the list,
        // only the packages listed in the appended part need their info zapped.
        //read versions file, calculate the checksum of the first n's bytes when n is in latest etag length.
        try (ResourceStreamHandle fileContent = localCacheRepo.getFileContent(localCacheRepo.getRepoPath(remoteResource.getRepoPath().getPath()))) {
            InputStream is = fileContent.getInputStream();
            // Hashes only the first latestEtag.getSize() bytes: with a stored etag of 1000 bytes
            // and a new 1200-byte file, the MD5 of bytes 0-999 must equal the stored checksum,
            // meaning the old file is an unchanged prefix.
            String partialChecksum = ChecksumUtils.getPartialChecksum(is, latestEtag.getSize(), ChecksumType.md5);
            //If etags are not equal, clear the etags and zap the info folder
            if (!partialChecksum.equals(latestEtag.getChecksum())) {
                invalidateStashAndInfos(localCacheRepo.getKey(), remoteRepoKey, repoService, gemsService);
                return true;
            }
            try {
                // The same stream is passed on, so the reader sees whatever the partial checksum
                // left unread, i.e. the appended lines.
                zapChangedPackagesInfo(is, localCacheRepo.getKey(), remoteRepoKey, repoService, gemsService);
            } catch (IOException ex) {
                log.error("Extraction of data from input steam failed {}", ex.getMessage());
                //we don't know for which package we need to clear the cache, so just zap everything
                invalidateStashAndInfos(localCacheRepo.getKey(), remoteRepoKey, repoService, gemsService);
            }
        }
        // Both the per-package path and the IOException fallback end up recording the new etag.
        return true;
    }

    /**
     * Uses two keys: the cache repo key for the zapped 'info' folder, and the remote repo key for
     * the etags and metadata eviction held by GemsService.
     */
    private void invalidateStashAndInfos(String repoKey, String remoteRepoKey,
                                         RepositoryService repoService,
                                         GemsService gemsService) {
        log.debug("Deleting etags stash file and zapping all packages info for repository: {}", repoKey);
        repoService.zap(new RepoPathImpl(repoKey, "info"));
        gemsService.clearEtags(remoteRepoKey);
        gemsService.invokeVirtualMetadataEviction(remoteRepoKey);
    }

    /**
     * Blank lines are skipped, and virtual metadata is evicted once after the loop rather than per
     * package.
     */
    private void zapChangedPackagesInfo(InputStream is, String repoKey,
                                        String remoteRepoKey, InternalRepositoryService repoService,
                                        GemsService gemsService) throws IOException {
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        while ((line = br.readLine()) != null) {
            if (StringUtils.isNotBlank(line)) {
                zapPackageInfo(line, repoKey, remoteRepoKey, repoService, gemsService);
            }
        }
        gemsService.invokeVirtualMetadataEviction(remoteRepoKey);
    }

    private void zapPackageInfo(@Nonnull String line, String repoKey, String remoteRepoKey,
                                InternalRepositoryService repoService, GemsService gemsService) {
        // A line that fails to parse throws a NullPointerException with message "Invalid line",
        // which stops the loop before the eviction.
        VersionsEntry parsedLine = Objects.requireNonNull(GemsCompactUtils.parseVersionsLine(line), "Invalid line");
        repoService.zap(RepoPathFactory.create(repoKey, "info/" + parsedLine.getPackageName()));
        // Stores the checksum from the versions line, which afterRemoteDownload later compares
        // against a downloaded info file's MD5.
        gemsService.addPackageInfoChecksum(remoteRepoKey, parsedLine.getPackageName(), parsedLine.getChecksum());
    }

    private void zapVersions(String repoKey, InternalRepositoryService repoService, LocalCacheRepo localCacheRepo) {
        log.debug("Zapping the versions file for repository: {}", repoKey);
        // The path is built from the local cache key, so only the cached copy of 'versions' is
        // removed.
        repoService.zap(RepoPathFactory.create(localCacheRepo.getKey(), "versions"));
    }
}
