// Stand-in for the server core: the order in which a virtual repository searches its members for an item.
package org.talleto.repo.virtual;

import java.util.ArrayList;
import java.util.List;

import org.talleto.repo.RealRepo;
import org.talleto.repo.RepoPath;
import org.talleto.request.RequestContext;

public class VirtualRepoDownloadStrategy {

    private final VirtualRepo virtualRepo;

    public VirtualRepoDownloadStrategy(VirtualRepo virtualRepo) {
        this.virtualRepo = virtualRepo;
    }

    /**
     * The members searched for the path: the local repositories, then the remote repositories, in configured order.
     */
    public List<RealRepo> assembleSearchRepositoriesList(RepoPath repoPath, RequestContext context) {
        List<RealRepo> result = new ArrayList<>(virtualRepo.getResolvedLocalRepos());
        result.addAll(virtualRepo.getResolvedRemoteRepos());
        return result;
    }
}
