package org.talleto.addon.puppet.helpers;

import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.Repo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds utility methods for validating and mapping repositories as for their puppet role.
 */
@Component
public class PuppetRepositoryTypeHelper {

    private static final Logger log = LoggerFactory.getLogger(PuppetRepositoryTypeHelper.class);

    @Autowired
    private InternalRepositoryService repositoryService;

    /**
     * Hold utility methods for validating and mapping the repository key given as parameter
     * to a puppet local repository
     * @param repoKey
     * @return true if there is a local repository that corresponds to the repository key wit type Puppet
     */
    public boolean isLocal(String repoKey) {
        // An unknown key yields false, because isPuppetRepo treats a null repo as not Puppet.
        return isPuppetRepo(repositoryService.localRepositoryByKey(repoKey));
    }

    /**
     * Hold utility methods for validating and mapping the repository key given as parameter
     * to a puppet remote repository
     * @param repoKey
     * @return true if there is a remote repository that corresponds to the repository key wit type Puppet
     */
    public boolean isRemote(String repoKey) {
        return isPuppetRepo(repositoryService.remoteRepositoryByKey(repoKey));
    }

    /**
     * Hold utility methods for validating and mapping the repository key given as parameter
     * to a puppet virtual repository
     * @param repoKey
     * @return true if there is a virtual repository that corresponds to the repository key wit type Puppet
     */
    public boolean isVirtual(String repoKey) {
        return isPuppetRepo(repositoryService.virtualRepositoryByKey(repoKey));
    }

    /**
     * Hold utility methods for validating and mapping the repository key given as parameter
     * to a puppet repository that act as a cache ( <code>Repo::isCache==true</code> ).
     * @param repoKey
     * @return true if there is a repository that corresponds to the repository key wit type Puppet and isCache enabled
     */
    public boolean isCache(String repoKey) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        // isPuppetRepo runs first and rejects null, so isCache() is only called on an existing
        // repository.
        return isPuppetRepo(repo) && repo.isCache();
    }


    /**
     * Asserts that a Puppet repository with the given key exists and is not blacked out.
     * @param repoKey
     * If no repository with the given key exists, a <code>{@link NotFoundException}</code> is thrown.
     * If the key does not belong to a Puppet repo, or the repo is blacked out,
     * a <code>{@link BadRequestException}</code> is thrown.
     */
    public void assertPuppetRepoExistsAndEnabled(String repoKey) {
        // The checks run in order: existence (NotFoundException), then type, then blackout. A
        // missing key therefore never reports as a bad request.
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo == null) {
            log.warn("Repository '{}' not found", repoKey);
            throw new NotFoundException("Repository '" + repoKey + "' not found");
        } else if (!isPuppetRepo(repo)) {
            log.warn("Repository '{}' is not a Puppet repository", repoKey);
            throw new BadRequestException("Repository '" + repoKey + "' is not a Puppet repository");
        } else if (repo.getDescriptor() instanceof RealRepoDescriptor &&
                ((RealRepoDescriptor) repo.getDescriptor()).isBlackedOut()) {
            log.warn("Repository '{}' is blacked out", repoKey);
            throw new BadRequestException("Repository '" + repoKey + "' is blacked out");
        }

    }

    private boolean isPuppetRepo(Repo repo) {
        // Null-safe: a missing repository is never treated as Puppet.
        return repo != null && RepoType.Puppet.equals(repo.getDescriptor().getType());
    }
}
