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
}
