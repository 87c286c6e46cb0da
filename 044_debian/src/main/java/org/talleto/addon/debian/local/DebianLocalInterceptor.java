/*
 * Keeps Debian index metadata in step with storage events on .deb files in local Debian
 * repositories. Each callback first asks shouldCalculateDebianMetaData whether the item qualifies.
 * If it does, the callback passes the item's repo path and properties to DebianService, either to
 * queue property writing and recalculate metadata or to report a deletion. Changes to properties
 * lead to a recalculation only when the key is one of the three deb coordinate properties.
 * Packages index files created in a local Debian repository get SHA-256 properties added. An
 * import into a local Debian repository triggers a full recalculation through DebianAddon.
 */
package org.talleto.addon.debian.local;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.debian.DebianAddon;
import org.talleto.addon.debian.DebianService;
import org.talleto.addon.debian.DebianUtils;
import org.talleto.addon.properties.ArtifactPropertiesAddon;
import org.talleto.api.repo.RepositoryService;
import org.talleto.common.MutableStatusHolder;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.md.Properties;
import org.talleto.mime.DebianNaming;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.MutableVfsItem;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.DeleteContext;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DebianLocalInterceptor extends StorageInterceptorAdapter implements StorageAggregationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(DebianLocalInterceptor.class);

    @Autowired
    private DebianService debianService;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void afterCreate(VfsItem fsItem, MutableStatusHolder statusHolder) {
        // The two checks are independent. A qualifying .deb gets the full sequence: a cache
        // update, SHA-256 properties, queueing for the property writer and a metadata calculation
        // from its current properties.
        if (shouldCalculateDebianMetaData(fsItem)) {
            RepoPath path = fsItem.getRepoPath();
            debianService.forceCacheUpdate(path);
            addonsManager.addonByType(ArtifactPropertiesAddon.class).addPropertySha256RecursivelyMultiple(path);
            debianService.enqueueInPropertyWriterQueue(path);
            debianService.calculateMetadataByProperties(path, fsItem.getProperties());
        }
        // Packages index files only receive SHA-256 properties and never trigger a metadata
        // calculation here.
        if (isPackagesFile(fsItem)) {
            addonsManager.addonByType(ArtifactPropertiesAddon.class).addPropertySha256RecursivelyMultiple(
                                                                                               fsItem.getRepoPath());
        }
    }

    @Override
    public void beforeCreate(VfsItem fsItem, MutableStatusHolder statusHolder) {
        RepoPath path = fsItem.getRepoPath();
        // Nothing happens when the path is new. The work is done only when an existing item is
        // about to be replaced.
        boolean exists = repositoryService.exists(path);
        if (exists) {//May override existing deb file - we may need to add properties after the calculation
            // The decision and the properties come from the stored item, not from the incoming
            // fsItem, so they reflect the file that is about to be overwritten.
            MutableVfsItem mutableItem = repositoryService.getMutableItem(path);
            if (shouldCalculateDebianMetaData(mutableItem)) {
                Properties properties = mutableItem.getProperties();
                debianService.enqueueInPropertyWriterQueue(path);
                debianService.calculateMetadataByProperties(path, properties);
            }
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        if (shouldCalculateDebianMetaData(fsItem)) {
            // The deleted item goes to the service together with its properties, which hold its
            // distribution, component and architecture.
            debianService.artifactDeleted(fsItem, fsItem.getProperties());
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties) {
        // Source and target are judged separately. A move from a Debian repository into a
        // non-Debian one only reports the deletion of the source, and a move the other way only
        // recalculates for the target.
        if (shouldCalculateDebianMetaData(targetItem)) {
            debianService.calculateMetadataByProperties(targetItem.getRepoPath(), targetItem.getProperties());
        }
        if (shouldCalculateDebianMetaData(sourceItem)) {
            debianService.artifactDeleted(sourceItem, sourceItem.getProperties());
        }
    }

    @Override
    public void afterCopy(VfsItem sourceItem, VfsItem targetItem, MutableStatusHolder statusHolder,
            Properties properties) {
        // A copy leaves the source in place, so only the target is evaluated.
        if (shouldCalculateDebianMetaData(targetItem)) {
            debianService.calculateMetadataByProperties(targetItem.getRepoPath(), targetItem.getProperties());
        }
    }

    /**
     * We need to re-calculate all the debian metadata whenever one of the properties that affect it, changed
     */
    @Override
    public void afterPropertyCreate(VfsItem fsItem,
            MutableStatusHolder statusHolder, String name, String... values) {

        //Only existing items whose coordinate property changed trigger the calculation
        if (fsItem instanceof MutableVfsItem && !((MutableVfsItem) fsItem).isNew() &&
                coordinatePropertyChanged(name)) {
            // Items still being created are excluded by the isNew check above, because afterCreate
            // already runs the same calculation for them.
            if (shouldCalculateDebianMetaData(fsItem)) {
                RepoPath path = fsItem.getRepoPath();
                debianService.enqueueInPropertyWriterQueue(path);
                debianService.calculateMetadataByProperties(path, fsItem.getProperties());
            }
        }
    }

    @Override
    public void beforePropertyDelete(VfsItem fsItem, MutableStatusHolder statusHolder, String name) {
        // This runs before removal, so the properties passed below still contain the value being
        // deleted. Unlike afterPropertyCreate, nothing is queued for the property writer and new
        // items are not excluded.
        if (coordinatePropertyChanged(name)) {
            if (shouldCalculateDebianMetaData(fsItem)) {
                debianService.calculateMetadataByProperties(fsItem.getRepoPath(), fsItem.getProperties());
            }
        }
    }

    /**
     * Only files qualify. Folders return false at once.
     */
    private boolean shouldCalculateDebianMetaData(VfsItem item) {
        if (item.isFile()) {
            //Only deb files that are deployed on a local debian repository may trigger metadata calculation
            RepoPath repoPath = item.getRepoPath();
            // The extension check ignores case, so "pkg.DEB" qualifies and "pkg.deb.sha1" does
            // not.
            if (repoPath.getPath().toLowerCase().endsWith(".deb")) {
                String repoKey = repoPath.getRepoKey();
                LocalRepoDescriptor localRepoDescriptor = repositoryService.localRepoDescriptorByKey(repoKey);
                // A null descriptor means the key does not name a local repository, for example a
                // remote one.
                if (localRepoDescriptor == null) {//remote repository for ex
                    return false;
                }
                // A missing coordinate disqualifies the item only where
                // DebianUtils.isAutomaticLayer holds. Other repositories fall through to the type
                // check even when coordinates are missing.
                if (!validateCoordinatesPropertiesExist(item.getProperties())) {
                    if (DebianUtils.isAutomaticLayer(localRepoDescriptor)) {
                        log.debug("Skipping debian calculation: Insufficient Properties {}", item.getProperties());
                        return false;
                    }
                }
                // Reaching this point still yields false unless the local repository's type is
                // Debian.
                return localRepoDescriptor.getType().equals(RepoType.Debian);
            }
        }
        return false;
    }

    /**
     * Returns true if the file represents a Packages file while a repository is a Debian repository
     * in case returns true, such a file can trigger metadata calculation
     */
    private boolean isPackagesFile(VfsItem item) {
        if (item.isFile()) {
            RepoPath repoPath = item.getRepoPath();
            if (DebianNaming.isPackagesIndex(repoPath.getName())) {
                String repoKey = repoPath.getRepoKey();
                // Only local repositories are looked up, so Packages files in any repository that
                // is not local are rejected.
                RepoDescriptor repoDescriptor = repositoryService.localRepoDescriptorByKey(repoKey);
                if (repoDescriptor != null && RepoType.Debian.equals(repoDescriptor.getType())) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true only if all three coordinate keys map to a non-null, non-empty value
     * collection.
     */
    private boolean validateCoordinatesPropertiesExist(Properties properties) {
        return
                !CollectionUtils.isNullOrEmpty(properties.get("deb.distribution")) &&
                        !CollectionUtils
                                .isNullOrEmpty(properties.get("deb.component")) &&
                        !CollectionUtils
                                .isNullOrEmpty(properties.get("deb.architecture"));
    }

    /**
     * The keys must match exactly, with case, the same three coordinate names used in
     * validateCoordinatesPropertiesExist.
     */
    private boolean coordinatePropertyChanged(String propKey) {
        if (propKey.equals("deb.distribution") || propKey.equals("deb.component") ||
                propKey.equals("deb.architecture")) {
            return true;
        }
        return false;
    }

    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        LocalRepoDescriptor descriptor = repositoryService.localRepoDescriptorByKey(rootRepoPath.getRepoKey());

        // Imports into repositories that are not local, or not of Debian type, are ignored.
        if (descriptor == null || !descriptor.getType().equals(RepoType.Debian)) {
            return;
        }

        // The whole repository is recalculated once from its descriptor.
        addonsManager.addonByType(DebianAddon.class).recalculateAll(descriptor, null, false, true);
    }
}
