package org.talleto.addon.support.collectors;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.access.AccessService;
import org.talleto.support.manifest.NodeManifestFactory;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleGenerationResult;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Uses Access client to create a support bundle from Access
 * A node manifest is created and the access bundle is
 * uploaded to artifactory
 *
 */
@Component
public class AccessSupportBundleCollector implements MicroserviceSupportBundleCollector {

    private static final Logger log = LoggerFactory.getLogger(AccessSupportBundleCollector.class);

    private AccessService accessService;
    private InternalRepositoryService internalRepositoryService;
    private JsonUtils jacksonMapper;

    @Autowired
    public AccessSupportBundleCollector(AccessService accessService,
                                        InternalRepositoryService internalRepositoryService,
                                        JsonUtils jacksonMapper) {
        this.accessService = accessService;
        this.internalRepositoryService = internalRepositoryService;
        this.jacksonMapper = jacksonMapper;
    }

    /**
     * Calls access rest api to generate bundle and upload it to Artifactory.
     *
     *
     * @param bundleConfig  bundle config json object model.
     * @param nodeManifest  node manifest object model.
     * @param notifyOtherNodes not used by this collector.
     * @return List<SupportBundleGenerationResult> object of the upload bundle to Artifactory.
     */
    @Override
    public List<SupportBundleGenerationResult> collectAndUpload(SupportBundleConfig bundleConfig, NodeManifest nodeManifest, boolean notifyOtherNodes) {
        // 3600000 ms is one hour (60 * 60 * 1000). It is passed as the last argument of
        // createSupportBundle.
        final int hourInMills = 3600000;
        SupportBundleGenerationResult result = new SupportBundleGenerationResult();
        List<SupportBundleGenerationResult> results = Lists.newArrayList();
        try {
            // The result is added to the list before the Access call, so the same object is
            // returned on both the success path and the failure path. Only its fields change
            // later.
            result.setResult(BundleCreationStatus.IN_PROGRESS);
            results.add(result);
            //Generate bundle from json
            Optional<byte[]> supportBundle = accessService.getAccessClient().system().createSupportBundle(
                    jacksonMapper.valueToString(bundleConfig), nodeManifest.getNodeId(), nodeManifest.getServiceId(), hourInMills);
            // An empty Optional is not logged. It falls through to the FAILURE result below.
            if(supportBundle.isPresent()) {
                uploadAccessBundle(bundleConfig, nodeManifest, result, supportBundle.get());
                // By this point uploadAccessBundle has set the result to SUCCESS and attached the
                // Access manifest.
                return results;
            }
        } catch (Exception e) {
            // Any exception, including an IOException from the upload, is logged and turned into a
            // FAILURE result rather than rethrown.
            log.error("Failed to create access bundle", e);
        }
        //Bundle was not created
        result.setResult(BundleCreationStatus.FAILURE);
        // On failure the caller's manifest is reported, not the Access manifest.
        result.setNodeManifest(nodeManifest);
        return results;
    }

    /**
     * After receiving support bundle from access and generating the access node
     * manifest, the support bundle is uploaded to Artifactory into its expected place
     * @param bundleInfo the bundle information
     * @param currentNodeManifest the node manifest object model
     * @param result the creation result object
     * @param supportBundle access generated support bundle
     * @throws IOException error uploading to Artifactory
     */
    private void uploadAccessBundle(SupportBundleConfig bundleInfo, NodeManifest currentNodeManifest, SupportBundleGenerationResult result, byte[] supportBundle) throws IOException {
        //Extract access service id
        String accessServiceId = accessService.getAccessClient().system().getAccessServiceId().getFormattedName();
        // The Access manifest keeps this node's id as its node id and takes Access's formatted
        // service id as its service id.
        NodeManifest accessNodeManifest = createAccessManifest(bundleInfo, accessServiceId, currentNodeManifest.getNodeId());
        //Create expected upload path based on original node manifest
        String path = createAccessBundleUploadPath(currentNodeManifest);
        if (supportBundle == null) {
            String msg = "Failed to read access support bundle.";
            log.error(msg);
            throwBundleCreationException(currentNodeManifest, msg);
            return;
        }
        // Try-with-resources closes the stream even when the upload throws. The IOException then
        // reaches the catch in collectAndUpload.
        try (ByteArrayInputStream is = new ByteArrayInputStream(supportBundle)) {
            uploadToPath(is, accessNodeManifest, path, internalRepositoryService, log);
        }
        // The status is set to SUCCESS only after the upload returns without an exception.
        result.setResult(BundleCreationStatus.SUCCESS);
        result.setNodeManifest(accessNodeManifest);
    }

    /**
     * Access bundle upload path on the support bundles repo is <bundle-id>/<service-type>/<service-id>/access
     * @param manifest the original node manifest
     * @return the access bundle upload path
     */
    private String createAccessBundleUploadPath(NodeManifest manifest){
        // The path is built from the caller's manifest, not the Access one. For example, bundle id
        // "b1", service type "jfrt" and service id "s1" give "b1/jfrt/s1/access".
        return String.join(Character.toString('/'), manifest.getBundleInfo().getId(), manifest.getServiceType(), manifest.getServiceId(), "access");
    }

    /**
     * Creates a new node manifest object model with access data
     * @param bundleConfig the bundle config json object
     * @param accessServiceId the access service id extracted from access server
     * @param accessServiceName the access service name
     * @return a node manifest object model based on access server parameters
     */
    private NodeManifest createAccessManifest(SupportBundleConfig bundleConfig, String accessServiceId, String accessServiceName ){
        // Starts from a manifest built for the Artifactory service id, then overrides the node id,
        // the service id and the microservice name.
        NodeManifest accessNodeManifest = NodeManifestFactory.newNodeManifest(bundleConfig, accessService.getArtifactoryServiceId());
        accessNodeManifest.setNodeId(accessServiceName);
        accessNodeManifest.setServiceId(accessServiceId);
        accessNodeManifest.setMicroserviceName("access");
        return accessNodeManifest;
    }

    @Override
    public String nodeArchiveName(NodeManifest nm) {
        // For example, bundle "b1", service "s1", microservice "access" and node "n1" give
        // "b1_s1_access-n1".
        return nm.getBundleInfo().getId() + "_" + nm.getServiceId() + "_" + nm.getMicroserviceName() + "-" + nm.getNodeId();
    }

}
