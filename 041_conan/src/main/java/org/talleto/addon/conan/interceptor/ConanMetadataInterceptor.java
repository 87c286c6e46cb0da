package org.talleto.addon.conan.interceptor;

import org.talleto.addon.common.repomd.ArtifactoryArtifact;
import org.talleto.addon.conan.service.ConanService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.jalrenor.repomd.conan.v2.index.ConanIndexConstants;
import org.jalrenor.repomd.conan.v2.index.ConanIndexEvent;
import org.jalrenor.repomd.util.PathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps the revisions indexes (index.json) of a Conan local repository: a revision's timestamp file written or
 * deleted sends the service an event to add the revision to, or remove it from, the index of the folder above the
 * revision (the recipe folder for recipe revisions, the package id folder for package revisions).
 */
public class ConanMetadataInterceptor extends StorageInterceptorAdapter {
    private static final Logger log = LoggerFactory.getLogger(ConanMetadataInterceptor.class);

    @Autowired
    private InternalRepositoryService repositoryService;
    @Autowired
    private ConanService conanService;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        sendEvent(fsItem, true);
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        sendEvent(fsItem, false);
    }

    private void sendEvent(VfsItem fsItem, boolean add) {
        if (!fsItem.isFile() || !ConanIndexConstants.TIMESTAMP_FILE.equals(fsItem.getName())) {
            return;
        }
        ItemInfo item = fsItem.getInfo();
        LocalRepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(item.getRepoKey());
        if (descriptor == null || !RepoType.Conan.equals(descriptor.getType())) {
            return;
        }
        String indexFolder = PathUtils.getParent(PathUtils.getParent(item.getRelPath()));
        log.debug("Conan revision {} in {}, indexing {}", add ? "added" : "removed", item.getRepoPath(), indexFolder);
        ArtifactoryArtifact timestamp = new ArtifactoryArtifact((FileInfo) item);
        conanService.sendEventForCalculation(add ? new ConanIndexEvent.Add(timestamp) : new ConanIndexEvent.Remove(timestamp),
                RepoPathFactory.create(item.getRepoKey(), indexFolder));
    }
}
