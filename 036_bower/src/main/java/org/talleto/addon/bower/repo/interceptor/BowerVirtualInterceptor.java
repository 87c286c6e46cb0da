/*
 * When a Bower virtual repository is about to return a Bower file, rewrites the file's external
 * dependencies if the repository's external dependencies setting is enabled and names a remote
 * repository. onBeforeReturn first checks the repository settings, then loads the file's Bower
 * metadata through BowerService. The rewrite is done only when at least one dependency counts as
 * external, and it is handed to a new BowerExternalDependenciesHandler. Every other case, and any
 * exception, returns the original resource.
 */
package org.talleto.addon.bower.repo.interceptor;

import javax.annotation.Nonnull;

import org.talleto.addon.bower.BowerService;
import org.talleto.addon.bower.helpers.BowerExternalDependenciesHandler;
import org.talleto.api.properties.PropertiesService;
import org.talleto.descriptor.repo.ExternalDependenciesConfig;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.fs.RepoResource;
import org.talleto.repo.RepoPath;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.repo.virtual.interceptor.VirtualRepoInterceptorBase;
import org.talleto.request.InternalRequestContext;
import org.jalrenor.repomd.bower.model.BowerMetadata;
import org.jalrenor.repomd.bower.util.BowerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BowerVirtualInterceptor extends VirtualRepoInterceptorBase {
    private static final Logger log = LoggerFactory.getLogger(BowerVirtualInterceptor.class);

    @Autowired
    private InternalRepositoryService repoService;

    @Autowired
    private BowerService bowerService;

    @Autowired
    private PropertiesService propertiesService;

    /**
     * Each early exit returns the resource it was given, unchanged.
     */
    @Nonnull
    @Override
    public RepoResource onBeforeReturn(VirtualRepo virtualRepo, InternalRequestContext context, RepoResource resource) {
        if (!shouldTakeAction(virtualRepo, resource)) {
            return resource;
        }

        RepoPath cacheRepoPath = resource.getRepoPath();
        // The metadata may be null; hasExternalDependencies treats that as having no external
        // dependencies.
        BowerMetadata metadata = bowerService.getBowerMetadata(cacheRepoPath);
        if (!hasExternalDependencies(virtualRepo.getDescriptor(), metadata)) {
            return resource;
        }

        try {
            // A new handler is built for each request, using this resource and virtual repository.
            BowerExternalDependenciesHandler externalDependenciesHandler = new BowerExternalDependenciesHandler(resource, virtualRepo, repoService, propertiesService);
            return externalDependenciesHandler.replaceExternalDependenciesAndReturn();
        } catch (Exception e) {
            log.error("Could not replace external dependencies for '{}': {}",resource.getRepoPath(), e.getMessage());
            // The error line keeps only the message, and the full stack trace is logged only at
            // debug level.
            log.debug("Could not replace external dependencies for '" + e.getMessage() + "'",e);
            return resource;
        }
    }

    private boolean hasExternalDependencies(VirtualRepoDescriptor descriptor, BowerMetadata metadata) {
        // Null metadata or a null dependency map returns false. Otherwise the stream stops at the
        // first entry that the handler's rule counts as external.
        return metadata != null && metadata.dependencies != null &&
                metadata.dependencies.entrySet().stream()
                        .filter(entry -> BowerExternalDependenciesHandler.isExternalDependency(descriptor, entry))
                        .findFirst().isPresent();
    }

    private boolean shouldTakeAction(VirtualRepo virtualRepo, RepoResource resource) {
        VirtualRepoDescriptor descriptor = virtualRepo.getDescriptor();
        ExternalDependenciesConfig externalDependenciesConfig = descriptor.getExternalDependencies();
        // The null check on the config comes before isEnabled so that a missing config cannot
        // throw. The Bower file test uses only the file name, not the full path.
        return descriptor.getType().equals(RepoType.Bower) &&
                externalDependenciesConfig != null &&
                externalDependenciesConfig.isEnabled() &&
                externalDependenciesConfig.getRemoteRepo() != null &&
                BowerUtils.isBowerFile(resource.getRepoPath().getName());
    }
}
