/*
 * Finalizes Debian indexes for virtual repositories. finalizeIndex sets the work context to system
 * mode and passes the temp index location, the distribution and the component folders to
 * DebianService.finalizeVirtualIndexing, which does the actual move. removeTemp undeploys the
 * temporary root and only logs failures. The component folder list is not set by the constructor,
 * so setCompFoldersToDelete must be called before finalizeIndex or null is passed on.
 */
package org.talleto.addon.debian;

import java.util.List;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.virtual.VirtualRepo;
import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.debian.DebianRepoWorkContext;
import org.jalrenor.repomd.debian.indexer.DebianRepoMetadataIndexFinalizer;
import org.jalrenor.repomd.dpkg.util.DpkgUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebianRepoVirtualMetadataIndexFinalizer extends DebianRepoMetadataIndexFinalizer {
    private static final Logger log = LoggerFactory.getLogger(DebianRepoVirtualMetadataIndexFinalizer.class);

    private VirtualRepo virtualRepo;
    private List<String> compFoldersToDelete;

    public DebianRepoVirtualMetadataIndexFinalizer(Repo<DebianRepoWorkContext> repo, VirtualRepo virtualRepo,
            String distribution, List<String> packagesFilesToDelete) {
        // packagesFilesToDelete goes to the parent class; compFoldersToDelete stays null until its
        // setter runs.
        super(repo, distribution, packagesFilesToDelete);
        this.virtualRepo = virtualRepo;
    }

    public void finalizeIndex() {
        // Final index location
        String source = tempPathRoot + "/" + distribution + "/";
        // target is built only for the log messages; the destination is decided by
        // finalizeVirtualIndexing.
        String target = "dists" + resolveParentDist(distribution);

        long move = System.currentTimeMillis();

        log.debug("Moving calculated index from temp location {} to location {}", source, target);

        // The work context is switched to system before the service call, so the move runs under
        // that mode rather than the caller's.
        repo.getWorkContext().setSystem();

        DebianService debianService = ContextHelper.get().beanForType(DebianService.class);
        debianService.finalizeVirtualIndexing(repo, virtualRepo, source, distribution, compFoldersToDelete);

        log.trace("Finished move to location {}. took {}ms", target, DpkgUtils.time(move));
    }

    void setCompFoldersToDelete(List<String> compFoldersToDelete) {
        this.compFoldersToDelete = compFoldersToDelete;
    }

    public void removeTemp() {
        delete(tempPathRoot);
    }

    /**
     * Exceptions are logged at debug and not rethrown, so a failed cleanup never interrupts the
     * caller.
     */
    private void delete(String path) {
        try {
            log.trace("Deleting package index {}", path);
            RepositoryService repositoryService = ContextHelper.get().beanForType(RepositoryService.class);
            repositoryService.undeploy(RepoPathFactory.create(repo.getId(), path));
            log.trace("Done deleting package index {}", path);
        } catch (Exception e) {
            log.debug("Can't delete " + path, e);
        }
    }
}
