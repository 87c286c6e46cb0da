/*
 * Returns blob info for the nearest stored version of a component whose exact artifact is not in
 * the system. getClosestBlobInfo checks in order that the request is non-null and passes its own
 * validation, that a replicator is active, that no artifact with the requested sha256 exists, and
 * that component type, name and version are present. It then picks a ClosestVersionProvider from
 * the injected map by the component type string, asks it for a sha2 and passes that, with the
 * mimetype and auth, to BlobInfoService. A null result means the requested artifact is already
 * stored.
 */
package org.talleto.addon.blob;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.talleto.addon.blob.provider.ClosestVersionProvider;
import org.talleto.addon.common.replicator.ReplicatorService;
import org.talleto.addon.common.replicator.exceptions.ReplicatorException;
import org.talleto.api.blobinfo.BlobInfoService;
import org.talleto.api.rest.blob.ClosestBlobInfoRequest;
import org.talleto.api.search.SearchService;
import org.talleto.api.search.artifact.ChecksumSearchControls;
import org.talleto.api.search.exception.InvalidChecksumException;
import org.talleto.checksum.ChecksumType;
import org.talleto.repo.RepoPath;
import org.talleto.rest.exception.BadRequestException;
import org.talleto.rest.exception.NotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BlobInfoAddonImpl implements BlobInfoAddon {

    /**
     * The logger is named after the interface, not this class.
     */
    private static final Logger log = LoggerFactory.getLogger(BlobInfoAddon.class);

    @Autowired
    private SearchService searchService;
    @Autowired
    private Map<String, ClosestVersionProvider> providers;
    @Autowired
    BlobInfoService blobInfoService;
    @Autowired
    private ReplicatorService replicatorService;

    /**
     * Verify an artifact with the requested checksum does not exist in the system
     * Choose correct closest version
     * Hand back the blob info
     */
    @Override
    public String getClosestBlobInfo(ClosestBlobInfoRequest request, String auth) {
        validateRequest(request);
        // Checked before any search, so no repository query runs without an active replicator.
        if (!replicatorService.hasActiveReplicator()) {
            log.error("Can't calculate closest blob info since no replicator has been registered");
            throw new ReplicatorException("No Active Replicator");
        }

        // Any stored file with this checksum ends the call with null, before the component fields
        // are checked, so such a request never gets the "required" error below.
        if (artifactAlreadyExists(request.getChecksum())) {
            return null;
        }

        if (StringUtils.isBlank(request.getComponentName()) || StringUtils.isBlank(request.getComponentVersion()) ||  request.getComponentType() == null) {
            throw new BadRequestException("Component type, name and version are required");
        }
        // The lookup key is the type's string form; a type with no registered bean gives 404, not
        // 400.
        ClosestVersionProvider versionProvider = providers.get(request.getComponentType().getType());
        if (versionProvider == null) {
            throw new NotFoundException("Component type " + request.getComponentType() + " is not supported");
        }
        String sha2 = versionProvider.getClosestVersionChecksum(request.getComponentName(), request.getComponentVersion(), request.getArtifactName());
        // Providers may return a blank checksum; that is turned into a 404 rather than passed on.
        if (StringUtils.isBlank(sha2)) {
            throw new NotFoundException("Could not find Blob Info for: " + request.toString());
        }
        return blobInfoService.getBlobInfo(sha2, request.getComponentMimetype(), auth);
    }

    private void validateRequest(ClosestBlobInfoRequest request) {
        if (request == null) {
            throw new BadRequestException("Request is invalid");
        }

        request.validate();
    }

    private boolean artifactAlreadyExists(String checksum) {
        ChecksumSearchControls csControls = new ChecksumSearchControls();
        // The request checksum is always searched as sha256; a malformed value raises
        // InvalidChecksumException, mapped to a 400 below.
        csControls.addChecksum(ChecksumType.sha256, checksum);
        try {
            Set<RepoPath> results = searchService.searchArtifactsByChecksum(csControls);
            // A match in any repository counts as already existing.
            if (results.isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (InvalidChecksumException e) {
            throw new BadRequestException("Request's checksum is not valid");
        }
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
