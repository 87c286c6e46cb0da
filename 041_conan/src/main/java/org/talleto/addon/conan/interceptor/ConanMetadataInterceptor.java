package org.talleto.addon.conan.interceptor;

import org.talleto.addon.conan.common.ConanWorkContextImpl;
import org.talleto.addon.conan.repomd.ConanArtifactoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.service.InternalRepositoryService;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.conan.v2.index.ConanIndexConstants;
import org.jalrenor.repomd.conan.v2.index.ConanIndexEvent;
import org.jalrenor.repomd.conan.v2.index.ConanMetadataIndexer;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the revisions index (index.json) of a Conan local repository: a revision's timestamp file written or
 * deleted adds the revision to, or removes it from, the index of the folder above the revision (the recipe folder
 * for recipe revisions, the package id folder for package revisions).
 */
public class ConanMetadataInterceptor extends org.talleto.repo.interceptor.storage.StorageInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(ConanMetadataInterceptor.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    @Override
    public void afterCreate(ItemInfo item, MutableStatusHolder statusHolder) {
        index(item, true);
    }

    @Override
    public void afterDelete(ItemInfo item, MutableStatusHolder statusHolder, org.talleto.md.Properties properties) {
        index(item, false);
    }

    private void index(ItemInfo item, boolean add) {
        if (!(item instanceof FileInfo) || !ConanIndexConstants.TIMESTAMP_FILE.equals(item.getName())) {
            return;
        }
        LocalRepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(item.getRepoKey());
        if (descriptor == null || !RepoType.Conan.equals(descriptor.getType())) {
            return;
        }
        String indexFolder = PathUtils.getParent(PathUtils.getParent(item.getRelPath()));
        log.debug("Conan revision {} in {}, indexing {}", add ? "added" : "removed", item.getRepoPath(), indexFolder);
        // the indexer hands out no URLs: the base URL is the path of the repository's API
        ConanArtifactoryService repo = new ConanArtifactoryService(new ConanWorkContextImpl(
                "/api/conan/" + item.getRepoKey(), indexFolder), item.getRepoKey());
        Artifact timestamp = new org.talleto.addon.common.repomd.ArtifactoryArtifact((FileInfo) item);
        new ConanMetadataIndexer().index(repo, new ConanIndexEvent[]{
                add ? new ConanIndexEvent.Add(timestamp) : new ConanIndexEvent.Remove(timestamp)});
    }
}
