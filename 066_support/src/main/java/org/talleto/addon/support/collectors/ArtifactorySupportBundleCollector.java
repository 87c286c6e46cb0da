package org.talleto.addon.support.collectors;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.Response;

import org.talleto.common.ArtifactoryHome;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.support.config.bundle.BundleInfoBundleConfigWrapper;
import org.talleto.support.core.compression.SupportBundleCompressor;
import org.talleto.support.utils.FileUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.support.common.core.exceptions.BundleGenerationException;
import org.jalrenor.support.common.core.exceptions.TempDirAccessException;
import org.jalrenor.support.rest.model.BundleCreationStatus;
import org.jalrenor.support.rest.model.SupportBundleConfig;
import org.jalrenor.support.rest.model.SupportBundleGenerationResult;
import org.jalrenor.support.rest.model.manifest.NodeManifest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The artifactory support bundle collection process of the current node.
 * Creation is done in 2 steps: support bundle content is gathered from available sources
 * and then it is compressed from the gathered directory.
 * The bundle file is then uploaded to Artifactory.
 *
 */

@Component
public class ArtifactorySupportBundleCollector implements MicroserviceSupportBundleCollector {

    private static final Logger log = LoggerFactory.getLogger(ArtifactorySupportBundleCollector.class);
    /**
     * Volatile is required for the double-checked locking in getExecutorService.
     */
    private volatile ExecutorService executorService;
    private SupportBundleCollectorService supportBundleCollectorService;
    private InternalRepositoryService internalRepositoryService;
    private JsonUtils jacksonMapper;

    @Autowired
    public ArtifactorySupportBundleCollector(ExecutorService executorService, SupportBundleCollectorService supportBundleCollectorService,
                                             InternalRepositoryService internalRepositoryService, JsonUtils jacksonMapper) {
        // A null executor here is allowed. getExecutorService then creates a pool on first use.
        this.executorService = executorService;
        this.supportBundleCollectorService = supportBundleCollectorService;
        this.internalRepositoryService = internalRepositoryService;
        this.jacksonMapper = jacksonMapper;
    }

    /**
     * Generates an artifactory bundle for the gathered data.
     * Creates a BundleInfoBundleConfigWrapper object model
     * and then calls to generate and then to upload the bundle when it's ready.
     *
     * @param bundleConfig  bundle config json object model.
     * @param nodeManifest  node manifest object model.
     * @param notifyOtherNodes not used by this collector.
     * @return List<SupportBundleGenerationResult> object of the upload bundle to Artifactory.
     */
    @Override
    public List<SupportBundleGenerationResult> collectAndUpload(SupportBundleConfig bundleConfig, NodeManifest nodeManifest, boolean notifyOtherNodes) {
        BundleInfoBundleConfigWrapper configWrapper = new BundleInfoBundleConfigWrapper(bundleConfig, nodeManifest);
        try {
            // generate reports its own failures as BundleGenerationException, which carries a
            // ready-made result. Anything else is mapped to a generic FAILURE below.
            generate(configWrapper);
            SupportBundleGenerationResult result = SupportBundleGenerationResult.builder()
                    .statusCode(Response.Status.CREATED.getStatusCode())
                    .result(BundleCreationStatus.SUCCESS)
                    .nodeManifest(nodeManifest)
                    .build();
            // The caller's config is marked SUCCESS only on this path and is left unchanged on
            // failure.
            bundleConfig.setStatus(BundleCreationStatus.SUCCESS);
            return Lists.newArrayList(result);
        } catch (BundleGenerationException bge) {
            log.error(bge.getMessage());
            // This returns the result built in throwBundleCreationException, which has status code
            // 500.
            return Lists.newArrayList(bge.getResult());
        } catch (Exception e){
            log.error("Failed to create and upload support bundle {}", e);
            return Lists.newArrayList(
                        SupportBundleGenerationResult.builder()
                            .result(BundleCreationStatus.FAILURE)
                            .nodeManifest(nodeManifest)
                        .build());
        }
    }

    /**
     * Gathers the support content and creates the artifactory bundle.
     *
     * @param config  bundle info config wrapper object with bundle config info.
     * @return List<String> object of the names of the compressed files.
     */
    public final List<String> generate(BundleInfoBundleConfigWrapper config) {
        NodeManifest nodeManifest = config.getNodeManifest();
        // The data directory is nested under the node archive name, so compressing that root in
        // compressAndUploadBundle includes all collected content.
        File bundleDataDirectory = createBundleDataDir(config.getNodeManifest());
        log.info("Initiating support content collection '{}'", bundleDataDirectory);
        (new BundleCollector(getExecutorService(), supportBundleCollectorService)).generateContent(bundleDataDirectory, config.getConfig());
        // The manifest is written after content collection, into the same directory as the
        // collected data.
        writeNodeManifest(nodeManifest, bundleDataDirectory);
        return compressAndUploadBundle(nodeManifest);
    }

    /**
     * Compresses the gathered files and uploads the result.
     *
     * @param nodeManifest  node manifest object model.
     * @return List<String> object of the names of the compressed files.
     */
    private List<String> compressAndUploadBundle(NodeManifest nodeManifest) {
        // This resolves to the same root directory that createBundleDataDir nested the data under.
        // forceMkdir leaves an existing directory as it is.
        File archiveRootDir = createTempDir(nodeArchiveName(nodeManifest));
        if (log.isDebugEnabled()) {
            log.debug("Initiating content compression from '{}' to '{}'", archiveRootDir, getOutputDirectory());
        }
        List<File> compressedContent = compressAndMoveContent(archiveRootDir, getOutputDirectory());
        uploadToArtifactory(compressedContent, nodeManifest);
        List<String> files = FileUtils.toFileNames(compressedContent);
        log.info("Support request content collection is done!, - {}", files);
        return files;
    }

    /**
     * Creates the node manifest data file and writes it.
     *
     * @param nodeManifest  node manifest object model.
     * @param bundleDataDirectory  the folder of the collected data.
     *
     * @throws BundleGenerationException if an IOException is caught during collecting node manifest data.
     */
    private void writeNodeManifest(NodeManifest nodeManifest, File bundleDataDirectory) {
        try {
            dumpNodeManifestContent(bundleDataDirectory, nodeManifest);
        } catch (IOException e) {
            log.error("Generating node manifest info failed, - {}", e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Cause: {}", e);
            }
            throwBundleCreationException(nodeManifest, e);
        }
    }

    /**
     * @param nodeManifest  node manifest object model.
     * @return the temporary archive directory.
     */
    private File createBundleDataDir(NodeManifest nodeManifest) {
        // For example, "b1_s1_artifactory-n1/jfrt/s1/n1/artifactory" relative to the temp work
        // directory, using the platform separator.
        String child = String.join(File.separator, nodeArchiveName(nodeManifest), nodeManifest.getServiceType(), nodeManifest.getServiceId(), nodeManifest.getNodeId(), nodeManifest.getMicroserviceName());
        return createTempDir(child);
    }

    /**
     * @param child path of the directory relative to the temp work directory.
     * @return the temporary archive directory.
     * @throws TempDirAccessException if directory is not able to be created.
     */
    private File createTempDir(String child) {
        File tmpDir = ArtifactoryHome.get().getTempWorkDir();
        File archiveTmpDir = new File(tmpDir, child);
        try {
            // Creates any missing parents and succeeds if the directory already exists. It throws
            // IOException if a plain file has that name or creation fails.
            org.apache.commons.io.FileUtils.forceMkdir(archiveTmpDir);
            return archiveTmpDir;
        } catch (IOException e) {
            throw new TempDirAccessException("Temp bundle directory creation has failed - " + e.getMessage(), e);
        }
    }

    /**
     * Uploads the compressed bundle to Artifactory.
     *
     * @param compressedContent  list of compressed files.
     * @param nodeManifest  node manifest object model.
     *
     * @throws BundleGenerationException if opening or deploying the file fails.
     */
    private void uploadToArtifactory(List<File> compressedContent, NodeManifest nodeManifest) {
        // Only the first compressed file is uploaded. An empty list uploads nothing and raises no
        // error.
        Optional<File> first = compressedContent.stream().findFirst();
        if(first.isPresent()){
            try {
                uploadToArtifactory(new FileInputStream(first.get()), nodeManifest);
            } catch (IOException e) {
                log.error("Error reading file content '{}' : {}'", first, e);
                throwBundleCreationException(nodeManifest, e);
            } catch (RuntimeException other) {
                log.error("Error deploying " + first, other);
                throwBundleCreationException(nodeManifest, other);
            }
        }
    }

    /**
     * @param stream file stream of the bundle.
     * @param manifest node manifest object model.
     */
     private void uploadToArtifactory(InputStream stream, NodeManifest manifest) {
        String path = getArtifactoryBundleUploadPath(manifest);
        uploadToPath(stream, manifest, path, internalRepositoryService, log);
    }

    /**
     * The path of the bundle as it goes to Artifactory contained in the repository.
     * This is <bundle-id>/<service-type>/<service-id>/<microservice-name>
     *
     * @param manifest the node manifest json object
     * @return the Artifactory expected upload path of the bundle
     */
     private String getArtifactoryBundleUploadPath(NodeManifest manifest){
        // For example, bundle "b1", type "jfrt", service "s1" and microservice "artifactory" give
        // "b1/jfrt/s1/artifactory".
        return String.join(Character.toString('/'), manifest.getBundleInfo().getId(), manifest.getServiceType(), manifest.getServiceId(), manifest.getMicroserviceName());
    }

    /**
     * Handles the result of a failure to create a bundle.
     * Throws the exception and the results cause the support bundle to fail.
     *
     * @param nm  node manifest object model.
     * @param t the cause of the failure
     */
    private void throwBundleCreationException(NodeManifest nm, Throwable t) {
        // The message is t.toString(), meaning the class name plus the message. The result always
        // uses status 500 and FAILURE.
        throw new BundleGenerationException(SupportBundleGenerationResult.builder().statusCode(500)
                                                                                .result(BundleCreationStatus.FAILURE)
                                                                                .nodeManifest(nm)
                                                                                .build(),
                                            t.toString());
    }

    /**
     * @param archiveTmpDir temporary archive directory where the bundle was collected.
     * @param outputDirectory the directory where the zip is placed before being uploaded.
     *
     * @return the compressed and moved files.
     */
    private List<File> compressAndMoveContent(File archiveTmpDir, File outputDirectory) {
        log.info("Compressing collected content ...");
        return SupportBundleCompressor.compress(archiveTmpDir, outputDirectory);
    }

    /**
     * @param outputDir the directory where the bundle info is placed
     * @param manifest the node manifest
     *
     * @throws IOException if writing the manifest file fails.
     */
    private void dumpNodeManifestContent(File outputDir, NodeManifest manifest) throws IOException {
            String content = jacksonMapper.valueToString(manifest, true);
            File file = new File(outputDir.getPath() + File.separator + "node_manifest.json");
            // Creates node_manifest.json, or truncates and overwrites it if it already exists.
            Files.write(file.toPath(), content.getBytes(Charsets.UTF_8));
            log.info("Flushing node manifest info {} was successfully accomplished",  manifest);
    }

    /**
     * The node archive name is <bundle-id>_<service-id>_<microservice-name>-<node-id>.
     * @param nm  node manifest object model.
     * @return String value of the archive name.
     */
    @Override
    public String nodeArchiveName(NodeManifest nm) {
        // This is the same name format as the Access collector's. It is used both as a temp
        // directory name and as the compression root.
        return nm.getBundleInfo().getId() + "_" + nm.getServiceId() + "_" + nm.getMicroserviceName() + "-" + nm.getNodeId();
    }

    private File getOutputDirectory() {
        return ArtifactoryHome.get().getSupportDir();
    }

    /**
     * Double-checked locking, so that at most one pool is created when the injected executor is
     * null. The pool size equals the number of available processors.
     */
    private ExecutorService getExecutorService() {
        if (executorService == null) {
            synchronized (this) {
                if (executorService == null) {
                    executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
                }
            }
        }
        return executorService;
    }

    @PreDestroy
    private void destroy() {
        // This also shuts down an injected executor. shutdown() lets running tasks finish but
        // accepts no new ones, and does not wait for them.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
    }

}
