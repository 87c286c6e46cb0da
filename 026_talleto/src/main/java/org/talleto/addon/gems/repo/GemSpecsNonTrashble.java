/*
 * Keeps the computed Gems index files and gemspec files out of the trash for Gems local
 * repositories. Other repo types are never exempted.
 */
package org.talleto.addon.gems.repo;

import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.service.trash.NonTrashableItem;

public class GemSpecsNonTrashble implements NonTrashableItem {
    @Override
    public boolean skipTrash(LocalRepoDescriptor descriptor, String path) {
        return RepoType.Gems.equals(descriptor.getType()) && isCalculatedIndexPath(path);
    }

    private boolean isCalculatedIndexPath(String path) {
        // This private list differs from GemSpecsIndexChecker's: "versions" and "info/" paths are
        // absent here, and the suffix test has no leading dot.
        return path.equals("specs.4.8.gz") || path.equals("latest_specs.4.8.gz") || path.equals("prerelease_specs.4.8.gz") ||
                path.endsWith("gemspec.rz");
    }
}
