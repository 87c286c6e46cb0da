// Stand-in for the server core: a format's repository service whose move goes through the repository service's
// move (so the storage interceptors are told of a move, not of a copy and a delete).
package org.talleto.addon.common.repomd;

import org.jalrenor.repomd.WorkContext;

public class CanonicalMoveService<C extends WorkContext> extends ArtifactoryService<C> {

    public CanonicalMoveService(C context, String repoKey) {
        super(context, repoKey);
    }

    @Override
    public boolean move(String from, String to) {
        return !repoService.move(repoPath(from), repoPath(to), false, false, true).isError();
    }
}
