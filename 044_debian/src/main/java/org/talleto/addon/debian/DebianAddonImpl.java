/*
 * Sends Debian index recalculation requests to DebianService and builds a metadata view of a
 * single package. recalculateAll resolves the key as a local repository first. For a local one it
 * turns trivial or automatic layout paths into calculation events; for a virtual one it undeploys
 * the repository root and queues a full virtual recalculation. The metadata calculation paths save
 * the caller's Spring Security authentication and put it back in a finally block. This keeps any
 * system authentication set for the work from leaking into the calling thread.
 * getDebianMetadataInfo reads the artifact through a DebianAdapter, extracts its dpkg control
 * fields and stored index status, and copies them into a DebianMetadataInfo.
 */
package org.talleto.addon.debian;

import com.google.common.collect.Lists;

import java.util.Set;

import org.talleto.addon.Addon;
import org.talleto.addon.common.gpg.GpgKeyStore;
import org.talleto.addon.debian.index.DebianCacheCoordinatesWorkItem;
import org.talleto.addon.debian.index.DebianCalculationEvent;
import org.talleto.addon.debian.index.DebianVirtualMetadataWorkItem;
import org.talleto.addon.debian.repo.DebianAdapter;
import org.talleto.addon.debian.repo.DebianWorkContext;
import org.talleto.addon.debian.resolver.DebianAutomaticPathsResolver;
import org.talleto.addon.debian.resolver.DebianTrivialPathResolver;
import org.talleto.api.repo.RepositoryService;
import org.talleto.descriptor.repo.LocalRepoDescriptor;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.VirtualRepoDescriptor;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.spring.InternalArtifactoryContext;
import org.talleto.spring.InternalContextHelper;
import org.jalrenor.repomd.Artifact;
import org.jalrenor.repomd.debian.extractor.DebianMetadataExtractor;
import org.jalrenor.repomd.dpkg.model.DpkgMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public class DebianAddonImpl implements DebianAddon, Addon {
    private static final Logger log = LoggerFactory.getLogger(DebianAddonImpl.class);

    private final DebianService debianService;
    private final GpgKeyStore gpgKeyStore;
    private final RepositoryService repoService;

    @Autowired
    public DebianAddonImpl(DebianService debianService, GpgKeyStore gpgKeyStore, RepositoryService repoService) {
        this.debianService = debianService;
        this.gpgKeyStore = gpgKeyStore;
        this.repoService = repoService;
    }

    /**
     * A null descriptor only logs and returns. If the key matches neither a local nor a virtual
     * repository, nothing happens and nothing is logged.
     */
    @Override
    public void recalculateAll(RepoBaseDescriptor descriptor, String passphrase, boolean delayed) {
        if (descriptor == null) {
            log.error("Couldn't retrieve repository descriptor, aborting recalculating task");
            return;
        }
        String repoKey = descriptor.getKey();
        // Both lookups use the same key, and the local branch is tested first, so a local
        // descriptor wins whenever both are non-null.
        LocalRepoDescriptor localRepoDescriptor = repoService.localRepoDescriptorByKey(descriptor.getKey());
        VirtualRepoDescriptor virtualRepoDescriptor = repoService.virtualRepoDescriptorByKey(descriptor.getKey());

        if (localRepoDescriptor != null) {
            Set<DebianCalculationEvent> calcEvents;
            // The layout flag only picks which resolver turns the repository key and passphrase
            // into calculation events; both branches feed the same calculateAllMetadata call.
            if (localRepoDescriptor.isDebianTrivialLayout()) {
                // trivial deb layout
                calcEvents = DebianTrivialPathResolver.resolve(repoKey, passphrase);
            } else {
                // complex Debian layout
                calcEvents = DebianAutomaticPathsResolver.resolve(repoKey, passphrase);
            }
            // A null or empty event set is accepted here; calculateAllMetadata treats it as a
            // no-op and only logs at debug.
            calculateAllMetadata(calcEvents, delayed);
        } else if (virtualRepoDescriptor != null) {
            // evict the virtual cache and recalculate all distributions, components and architectures
            log.info("Evicting virtual cache and recalculating Metadata for repository:{}",
                    virtualRepoDescriptor.getKey());
            repoService.undeploy(RepoPathFactory.create(virtualRepoDescriptor.getKey()), false, true);
            // Passing null distribution and component gives a work item that is not limited to one
            // distribution or component. This call is not wrapped in the authentication save and
            // restore used by the local branch.
            debianService.calculateVirtualMetadata(
                    new DebianVirtualMetadataWorkItem(virtualRepoDescriptor.getKey(),
                            null, null, passphrase),
                    delayed);
        }
    }

    /**
     * Unlike the internal-event path, a failure here is logged and rethrown as a RuntimeException,
     * so recalculateAll callers see it.
     */
    private void calculateAllMetadata(Set<DebianCalculationEvent> calculationRequests, boolean delayed) {
        if (calculationRequests == null || calculationRequests.isEmpty()) {
            log.debug("Asked to calculate Debian indices metadata but no changes detected. Returning.");
        } else {
            log.debug("Starting to calculate Debian indices metadata for '{}'.", calculationRequests);

            // The original authentication must be read before authenticateAsSystem replaces it, or
            // the finally block would have nothing correct to restore.
            SecurityContext securityContext = SecurityContextHolder.getContext();
            Authentication originalAuthentication = securityContext.getAuthentication();

            try {
                InternalArtifactoryContext context = InternalContextHelper.get();
                context.getSecurityService().authenticateAsSystem();
                debianService.calculateMetadata(calculationRequests, delayed);
            } catch (Exception e) {
                log.error("Failed to calculate debian indices for: '{}'.", calculationRequests, e);
                throw new RuntimeException("Failed to calculate debian indices for: " + calculationRequests, e);
            } finally {
                // The restore runs on success and on failure, so the thread never keeps the system
                // identity after this method.
                securityContext.setAuthentication(originalAuthentication);
            }
            // The word "triggered" is used because the delayed flag is passed through; the work
            // may still be pending when this logs.
            log.debug("Successfully triggered debian indices calculation for: '{}'.", calculationRequests);
        }
    }

    /**
     * Errors are swallowed: they are logged at info, with the stack trace only at debug. An
     * internal event therefore never fails because of virtual index calculation. No system
     * authentication is set here, yet the original is still restored in finally.
     */
    @Override
    public void calculateVirtualMetadataAfterInternalEvent(String virtualRepoKey, String distribution,
            String component, boolean delayed) {
        log.debug("Starting to calculate Debian indices metadata for repo:'{}', distribution:'{}', component:'{}'",
                virtualRepoKey, distribution, component);

        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication originalAuthentication = securityContext.getAuthentication();

        try {
            // The three-argument work item carries no passphrase, unlike the one built in
            // recalculateAll.
            DebianVirtualMetadataWorkItem workItem = new DebianVirtualMetadataWorkItem(virtualRepoKey,
                    distribution, component);
            debianService.calculateVirtualMetadataAfterInternalEvent(workItem, delayed);
        } catch (Exception e) {
            log.info("Failed to calculate debian virtual indices for repo:'{}', distribution:'{}', component:'{}'",
                    virtualRepoKey, distribution, component);
            log.debug("", e);
        } finally {
            securityContext.setAuthentication(originalAuthentication);
        }
        log.debug("Successfully triggered debian indices calculation for: repo:'{}', distribution:'{}', " +
                "component:'{}'", virtualRepoKey, distribution, component);
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public boolean hasPrivateKey() {
        return gpgKeyStore.hasPrivateKey();
    }

    @Override
    public boolean hasPublicKey() {
        return gpgKeyStore.hasPublicKey();
    }

    /**
     * Never returns null. A missing artifact logs a warning and yields an empty
     * DebianMetadataInfo.
     */
    @Override
    public DebianMetadataInfo getDebianMetadataInfo(RepoPath path) {
        // The work context is built only from the repository key, with null as its second
        // argument.
        DebianWorkContext context = new DebianWorkContext(path.getRepoKey(), null);
        DebianAdapter repo = new DebianAdapter(context);
        DebianMetadataInfo meta = null;

        Artifact artifact = repo.artifact(path.getPath());

        if (artifact != null) {
            DpkgMetadata metadata = getDpkgMetadata(context, repo, artifact);
            // The fail reason is read from the artifact's deb.index.status attribute,
            // independently of whether extraction produced metadata.
            String failReason = getIndexingMetadataFailReason(path, repo);

            meta = populateDebianMetadataInfo(metadata, failReason);

        } else {
            if (log.isWarnEnabled()) {
                log.warn("Artifact at path {} was not found, can't retrieve metadata for it.", path.toPath());
            }
        }

        // meta is only null when the artifact was not found, because populateDebianMetadataInfo
        // always returns an object.
        return meta != null ? meta : new DebianMetadataInfo();
    }

    DpkgMetadata getDpkgMetadata(DebianWorkContext context, DebianAdapter repo, Artifact artifact) {
        return new DebianMetadataExtractor(context).extract(repo, artifact);
    }

    String getIndexingMetadataFailReason(RepoPath path, DebianAdapter repo) {
        // The attribute value is cast straight to String; when the attribute is absent the result
        // is whatever getAttribute returns for a missing key.
        return (String) repo.getAttribute(path.getPath(), "deb.index.status");
    }

    @Override
    public void calculateCachedDebianCoordinates(String repoKey) {
        debianService.calculateCachedDebianCoordinates(new DebianCacheCoordinatesWorkItem(repoKey));
    }

    /**
     * Null metadata still produces a result that carries the fail reason, with an empty DebianInfo
     * and an empty dependency list. A null depends list is replaced by an empty one, so consumers
     * never get null dependencies from here.
     */
    DebianMetadataInfo populateDebianMetadataInfo(DpkgMetadata metadata, String failReason) {
        if (metadata != null) {
            DebianInfo debianInfo = new DebianInfo();
            debianInfo.setPackageName(metadata.packageName);
            debianInfo.setVersion(metadata.version);
            debianInfo.setSection(metadata.section);
            debianInfo.setPriority(metadata.priority);
            debianInfo.setMaintainer(metadata.maintainer);
            debianInfo.setWebsite(metadata.website);
            debianInfo.setArchitecture(metadata.architecture);
            debianInfo.setSize(metadata.size);
            debianInfo.setLicense(metadata.license);
            debianInfo.setDescription(metadata.description);
            return new DebianMetadataInfo(debianInfo,
                    metadata.depends != null ? metadata.depends : Lists.newArrayList(), failReason);
        }
        return new DebianMetadataInfo(new DebianInfo(), Lists.newArrayList(), failReason);
    }
}
