// Stand-in for the server core: the storage side of release bundles over the bundle tables (ArtifactBundlesDao,
// BundleBlobsDao) and the repositories: copies of a source bundle's artifacts, bundle files, status, deletes, cleanup.
package org.talleto.bundle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.component.ComponentDetails;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.release.bundle.ReleaseBundleService;
import org.talleto.api.rest.distribution.bundle.models.ArtifactsBundleModel;
import org.talleto.api.rest.distribution.bundle.models.ReleaseArtifact;
import org.talleto.api.rest.distribution.bundle.models.ReleaseArtifactProperty;
import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.descriptor.property.Property;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.bundle.dao.ArtifactBundlesDao;
import org.talleto.storage.db.bundle.dao.BundleBlobsDao;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;
import org.talleto.storage.fs.NodeIds;

@Service
public class ReleaseBundleServiceImpl implements ReleaseBundleService {

    private static final Logger log = LoggerFactory.getLogger(ReleaseBundleServiceImpl.class);
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Autowired
    private ArtifactBundlesDao bundlesDao;

    @Autowired
    private BundleBlobsDao blobsDao;

    @Autowired
    private InternalRepositoryService repositoryService;

    @Autowired
    private PropertiesService propertiesService;

    @Autowired
    private CachedThreadPoolTaskExecutor executor;

    @Override
    public void copyBundleArtifactsAsync(ReleaseBundleModel bundle, String storingRepo,
            Map<String, String> artifactMapping) {
        executor.submit(() -> copyBundleArtifacts(bundle, storingRepo, artifactMapping));
    }

    private void copyBundleArtifacts(ReleaseBundleModel bundle, String storingRepo,
            Map<String, String> artifactMapping) {
        BundleTransactionStatus status = BundleTransactionStatus.COMPLETE;
        try {
            for (ReleaseArtifact artifact : bundle.getArtifacts()) {
                String source = artifactMapping.get(artifact.getRepoPath());
                RepoPath target = RepoPathFactory.create(storingRepo,
                        String.join("/", bundle.getName(), bundle.getVersion(), artifact.getRepoPath()));
                if (!repositoryService.exists(target)) {
                    if (source == null) {
                        throw new IllegalArgumentException("No source path for " + artifact.getRepoPath());
                    }
                    BasicStatusHolder copied = repositoryService.copy(RepoPathFactory.create(source), target);
                    if (copied.isError()) {
                        throw new IllegalStateException(copied.getStatusMsg());
                    }
                }
                for (ReleaseArtifactProperty property : artifact.getProps()) {
                    propertiesService.addProperty(target, null, new Property(property.getKey()),
                            property.getValues().toArray(new String[0]));
                }
                if (bundlesDao.getBundleNodes(bundle.getBundleId()).stream()
                        .noneMatch(node -> node.getRepoPath().equals(target.toPath()))) {
                    createBundleNode(bundle.getBundleId(), target, null);
                }
            }
        } catch (Exception e) {
            log.error("Failed to store the artifacts of release bundle {}:{}", bundle.getName(), bundle.getVersion(), e);
            status = BundleTransactionStatus.FAILED;
        }
        setBundleStatusWithRetries(bundle.getName(), bundle.getVersion(), status, BundleType.SOURCE);
    }

    @Override
    public boolean redistributeBundle(long bundleId) {
        try {
            DBArtifactsBundle bundle = bundlesDao.getArtifactsBundle(bundleId);
            if (bundle == null || bundle.getStatus() == BundleTransactionStatus.COMPLETE) {
                return false;
            }
            return bundlesDao.setBundleStatus(bundleId, BundleTransactionStatus.INPROGRESS);
        } catch (SQLException e) {
            throw new StorageException("Could not redistribute bundle " + bundleId, e);
        }
    }

    @Override
    public void createBundleNode(long bundleId, RepoPath repoPath, String originalFileDetails) {
        BundleNode node = new BundleNode();
        node.setBundleId(bundleId);
        node.setNodeId(NodeIds.of(repoPath));
        node.setRepoPath(repoPath.toPath());
        node.setOriginalFileDetails(originalFileDetails);
        try {
            bundlesDao.create(node);
        } catch (SQLException e) {
            throw new StorageException("Could not add " + repoPath + " to bundle " + bundleId, e);
        }
    }

    /**
     * Tries up to three times, a second apart.
     */
    @Override
    public void setBundleStatusWithRetries(String name, String version, BundleTransactionStatus status,
            BundleType type) {
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                bundlesDao.setBundleStatus(name, version, type, status);
                return;
            } catch (SQLException e) {
                log.warn("Could not set the status of bundle {}:{} to {} (attempt {})", name, version, status,
                        attempt, e);
                sleepSecond();
            }
        }
    }

    private static void sleepSecond() {
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void deleteBundle(ArtifactsBundleModel bundle, boolean deleteContent) {
        try {
            DBArtifactsBundle row = bundlesDao.getArtifactsBundle(bundle.getId());
            List<BundleNode> nodes = bundlesDao.getBundleNodes(bundle.getId());
            // the rows go first, so that the files are no longer a bundle's when they are deleted
            blobsDao.deleteBlob(bundle.getId());
            bundlesDao.deleteBundle(bundle.getId());
            if (!deleteContent || row == null) {
                return;
            }
            if (row.getType() == BundleType.SOURCE) {
                undeployIfThere(RepoPathFactory.create(row.getStoringRepo() == null ? "release-bundles"
                        : row.getStoringRepo(), row.getName() + "/" + row.getVersion()));
            } else {
                for (BundleNode node : nodes) {
                    if (bundlesDao.getBundleNodesUnder(node.getRepoPath()).stream()
                            .noneMatch(other -> other.getRepoPath().equals(node.getRepoPath()))) {
                        undeployIfThere(RepoPathFactory.create(node.getRepoPath()));
                    }
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Could not delete bundle " + bundle.getName() + ":" + bundle.getVersion(), e);
        }
    }

    @Override
    public void deleteBundle(long bundleId) {
        try {
            DBArtifactsBundle row = bundlesDao.getArtifactsBundle(bundleId);
            if (row == null) {
                return;
            }
            log.info("Deleting incomplete release bundle {}:{} ({})", row.getName(), row.getVersion(), row.getType());
            deleteBundle(new ArtifactsBundleModel(row.getId(), row.getName(), row.getVersion(), row.getStatus(),
                    row.getType()), row.getType() == BundleType.SOURCE);
            if (row.getType() == BundleType.TARGET) {
                undeployIfThere(RepoPathFactory.create("_intransit", row.getName() + "/" + row.getVersion()));
            }
        } catch (SQLException e) {
            throw new StorageException("Could not delete bundle " + bundleId, e);
        }
    }

    private void undeployIfThere(RepoPath repoPath) {
        if (repositoryService.exists(repoPath)) {
            BasicStatusHolder status = repositoryService.undeploy(repoPath);
            if (status.isError()) {
                log.warn("Could not delete {}: {}", repoPath, status.getStatusMsg());
            }
        }
    }

    @Override
    public void deleteAllBundles() {
        try {
            blobsDao.deleteAllBlobs();
            bundlesDao.deleteAllBundles();
        } catch (SQLException e) {
            throw new StorageException("Could not delete the release bundles", e);
        }
    }

    @Override
    public List<Long> findExpiredBundlesIds(Long periodHours) {
        List<Long> expired = new ArrayList<>();
        long createdBefore = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(periodHours);
        try {
            for (DBArtifactsBundle bundle : bundlesDao.getAllBundles(null)) {
                if (bundle.getStatus() != BundleTransactionStatus.COMPLETE && bundle.getDateCreated() < createdBefore) {
                    expired.add(bundle.getId());
                }
            }
        } catch (SQLException e) {
            throw new StorageException("Could not read the release bundles", e);
        }
        return expired;
    }

    @Override
    public boolean isRepoPathRelatedToBundle(RepoPath repoPath) {
        try {
            return !bundlesDao.getBundleNodesUnder(repoPath.toPath()).isEmpty();
        } catch (SQLException e) {
            throw new StorageException("Could not read the release bundles' files", e);
        }
    }

    @Override
    public ComponentDetails getOriginalComponentDetails(RepoPath repoPath) throws SQLException {
        String details = bundlesDao.getOriginalFileDetails(repoPath.toPath());
        if (details == null) {
            return null;
        }
        try {
            return MAPPER.readValue(details, ComponentDetails.class);
        } catch (java.io.IOException e) {
            throw new SQLException("Unreadable component details of " + repoPath + ": " + e.getMessage(), e);
        }
    }
}
