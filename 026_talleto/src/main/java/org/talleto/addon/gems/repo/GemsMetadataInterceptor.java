/*
 * Storage interceptor that keeps Gems metadata in step with file events. Gem files in local repos
 * go to the local metadata handler on create, delete, move and copy. Gem files in other repos get
 * static metadata on create only. A repository import into a local repo starts an async reindex of
 * the whole repo instead of handling each item. Whether a file counts as a gem is decided from its
 * path alone: the MIME type is looked up by path, and the path is matched against a pattern.
 */
package org.talleto.addon.gems.repo;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.gems.GemsAddon;
import org.talleto.addon.gems.helpers.GemsRepositoryTypeHelper;
import org.talleto.common.MutableStatusHolder;
import org.talleto.md.Properties;
import org.talleto.mime.NamingUtils;
import org.talleto.repo.RepoPath;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.sapi.fs.VfsItem;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.sapi.interceptor.context.DeleteContext;
import org.talleto.sapi.interceptor.context.InterceptorCreateContext;
import org.talleto.sapi.interceptor.context.InterceptorMoveCopyContext;
import org.springframework.beans.factory.annotation.Autowired;

public class GemsMetadataInterceptor extends StorageInterceptorAdapter implements StorageAggregationInterceptor {

    @Autowired
    private GemsRepositoryTypeHelper typeHelper;

    @Autowired
    private GemsLocalMetadataHandler localMetadataHandler;

    @Autowired
    private GemsStaticMetadataHandler staticMetadataHandler;

    @Autowired
    private AddonsManager addonsManager;

    @Override
    public void afterCreate(
            VfsItem fsItem, MutableStatusHolder statusHolder, InterceptorCreateContext ctx) {
        // The local check comes first, so a gem in a local repo never also gets static metadata.
        // Static metadata reaches only repos that typeHelper does not report as local.
        if (shouldCalculate(fsItem)) {
            localMetadataHandler.addMetadata(fsItem, statusHolder);
        } else if (shouldAddStaticMetadata(fsItem)) {
            staticMetadataHandler.addMetadata(fsItem, statusHolder);
        }
    }

    @Override
    public void afterDelete(VfsItem fsItem, MutableStatusHolder statusHolder, DeleteContext ctx) {
        // Only local-repo gems are handled on delete; static metadata has no delete step here.
        if (shouldCalculate(fsItem)) {
            localMetadataHandler.deleteMetadata(fsItem, statusHolder);
        }
    }

    @Override
    public void afterMove(VfsItem sourceItem, final VfsItem targetItem, final MutableStatusHolder statusHolder,
            Properties props, InterceptorMoveCopyContext ctx) {
        if (shouldCalculate(sourceItem)) {
            // The source is removed synchronously, while the target is added after the commit. So
            // within the transaction a moved gem is briefly in neither index.
            localMetadataHandler.deleteMetadata(sourceItem, statusHolder);
        }
        if (shouldCalculate(targetItem)) {
            // handled asynchronously, after the commit
            localMetadataHandler.handleAddAfterCommit(targetItem, statusHolder);
        }
    }

    @Override
    public void afterCopy(VfsItem sourceItem, final VfsItem targetItem, final MutableStatusHolder statusHolder,
            Properties props, InterceptorMoveCopyContext ctx) {
        // A copy leaves the source untouched, so only the target is indexed.
        if (shouldCalculate(targetItem)) {
            // handled asynchronously, after the commit
            localMetadataHandler.handleAddAfterCommit(targetItem, statusHolder);
        }
    }

    @Override
    public void afterRepoImport(RepoPath rootRepoPath, int itemsCount, MutableStatusHolder status) {
        // The type check applies to the import root's repo key; imports into other repos trigger
        // nothing here.
        if (typeHelper.isLocal(rootRepoPath.getRepoKey())) {
            addonsManager.addonByType(GemsAddon.class).reindexAsync(rootRepoPath.getRepoKey());
        }
    }

    protected boolean shouldCalculate(VfsItem fsItem) {
        // matches() needs the whole path to fit the pattern. "gems/rake-1.0.gem" passes, while
        // "gems/rake-1.0.gem.bak" and "x/gems/rake.gem" fail. isFile runs first so that folders
        // stop before the MIME lookup.
        return fsItem.isFile() && isMimeType(fsItem, "application/x-rubygems") &&
                        typeHelper.isLocal(fsItem.getRepoKey()) && fsItem.getPath().matches("^gems/.*\\.gem");
    }

    protected boolean shouldAddStaticMetadata(VfsItem fsItem) {
        // Same file, MIME and path tests as shouldCalculate without the local-repo check;
        // afterCreate relies on the order of its calls to route non-local gems here.
        return fsItem.isFile() && isMimeType(fsItem, "application/x-rubygems") && fsItem.getPath()
                .matches("^gems/.*\\.gem");
    }

    private static boolean isMimeType(VfsItem fsItem, final String mimeType) {
        // The MIME type comes from the file name, not its content, and is compared ignoring case.
        return NamingUtils.getMimeTypeByPathAsString(fsItem.getPath()).equalsIgnoreCase(mimeType);
    }

}
