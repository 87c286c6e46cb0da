/*
 * Validates a repository key and then schedules a Bower package reindex through the Bower addon.
 * reindex first runs verifyValidRepository, which throws a REST exception for a missing,
 * blacked-out or non-Bower repository. Only after that does it ask the addon to reindex and reply
 * with a plain message.
 */
package org.talleto.addon.bower.rest;

import javax.ws.rs.core.Response;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.bower.BowerAddon;
import org.talleto.descriptor.repo.RealRepoDescriptor;
import org.talleto.descriptor.repo.RepoDescriptor;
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
 * Helper class for Bower REST requests.
 */
@Component
public class BowerRequestHelper {
    private static final Logger log = LoggerFactory.getLogger(BowerRequestHelper.class);

    @Autowired
    private InternalRepositoryService repositoryService;
    @Autowired
    private AddonsManager addonsManager;

    /**
     * Returns 202 Accepted rather than 200 because the reindex is only requested here. The
     * response body is the same message that gets logged.
     */
    public Response reindex(String repoKey) {
        verifyValidRepository(repoKey);

        BowerAddon bowerAddon = addonsManager.addonByType(BowerAddon.class);
        bowerAddon.requestAsyncReindexBowerPackages(repoKey);
        String message = "Recalculating index for bower repository " + repoKey + " scheduled to run";
        log.info(message);
        return Response.status(202).entity(message).build();
    }

    private void verifyValidRepository(String repoKey) {
        Repo repo = repositoryService.repositoryByKey(repoKey);
        if (repo != null) {
            RepoDescriptor descriptor = repo.getDescriptor();
            // The blackout check applies only to real repository descriptors and runs before the
            // type check, so a blacked-out repository of any type reports blackout first.
            if (descriptor instanceof RealRepoDescriptor && ((RealRepoDescriptor) descriptor).isBlackedOut()) {
                throw new BadRequestException("Repository '" + repoKey + "' is blacked out.");
            }
            if (!descriptor.getType().equals(RepoType.Bower)) {
                throw new BadRequestException("Repository '" + repoKey + "' doesn't handle bower requests.");
            }
        } else {
            // An unknown key yields 404 through NotFoundException, while the checks above yield
            // 400 through BadRequestException.
            throw new NotFoundException("Unable to find repository '" + repoKey + "'.");
        }
    }
}
