package org.talleto.addon.dpkgcommon.repo;

import org.jalrenor.repomd.dpkg.DpkgWorkContext;
import org.talleto.addon.common.repomd.ArtifactoryService;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;

/**
 * A dpkg (Debian, Opkg) repository of the server as the dpkg libraries see it.
 */
public class DpkgLocalAdapter<T extends DpkgWorkContext> extends ArtifactoryService<T> {

    public DpkgLocalAdapter(T context, String repoKey) {
        super(context, repoKey);
    }

    /**
     * Whether the repository is blacked out (serves and indexes nothing).
     */
    protected boolean isRepoBlackedOut() {
        RepoDescriptor descriptor = repoService.repoDescriptorByKey(repoKey);
        return descriptor instanceof RealRepoDescriptor && ((RealRepoDescriptor) descriptor).isBlackedOut();
    }

    /**
     * Moves the file or folder to the path through the repository service's move; "folder/*" moves the folder's
     * items into the path (a folder), as the Opkg indexer moves its written indices into the feed.
     */
    @Override
    public boolean move(String from, String to) {
        if (!from.endsWith("/*")) {
            return !repoService.move(repoPath(from), repoPath(to), false, false, true).isError();
        }
        String folder = from.substring(0, from.length() - 2);
        boolean moved = true;
        for (String name : repoService.getChildrenNames(repoPath(folder))) {
            moved &= !repoService.move(repoPath(folder + "/" + name), repoPath(to), false, false, true).isError();
        }
        return moved;
    }
}
