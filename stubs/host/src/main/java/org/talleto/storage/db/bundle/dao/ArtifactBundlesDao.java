// Stand-in for the server core: the release bundles table and the bundle files table (see BundleTables).
package org.talleto.storage.db.bundle.dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.talleto.bundle.BundleTransactionStatus;
import org.talleto.bundle.BundleType;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;

@Repository
public class ArtifactBundlesDao {

    @Autowired
    private BundleTables tables;

    /**
     * Adds the bundle with a new id (set on it).
     */
    public void create(DBArtifactsBundle bundle) throws SQLException {
        synchronized (tables) {
            bundle.setId(tables.nextId());
            tables.bundles.add(bundle);
            tables.save();
        }
    }

    /**
     * Adds the bundle file with a new id (set on it).
     */
    public void create(BundleNode node) throws SQLException {
        synchronized (tables) {
            node.setId(tables.nextId());
            tables.nodes.add(node);
            tables.save();
        }
    }

    /**
     * The bundle of that name, version and type; null when there is none.
     */
    public DBArtifactsBundle getArtifactsBundle(String name, String version, BundleType type) throws SQLException {
        synchronized (tables) {
            return tables.bundles.stream().filter(bundle -> bundle.getName().equals(name)
                    && bundle.getVersion().equals(version) && bundle.getType() == type).findFirst().orElse(null);
        }
    }

    public DBArtifactsBundle getArtifactsBundleStatus(String name, String version, BundleType type)
            throws SQLException {
        return getArtifactsBundle(name, version, type);
    }

    public DBArtifactsBundle getArtifactsBundle(long id) throws SQLException {
        synchronized (tables) {
            return tables.bundles.stream().filter(bundle -> bundle.getId() == id).findFirst().orElse(null);
        }
    }

    /**
     * The bundles of the type (all with a null type), in the order they were added.
     */
    public List<DBArtifactsBundle> getAllBundles(BundleType type) throws SQLException {
        synchronized (tables) {
            return tables.bundles.stream().filter(bundle -> type == null || bundle.getType() == type)
                    .collect(Collectors.toList());
        }
    }

    /**
     * The storing repository of the bundle; null when it has none or there is no such bundle.
     */
    public String getStoringRepo(String name, String version, BundleType type) throws SQLException {
        DBArtifactsBundle bundle = getArtifactsBundle(name, version, type);
        return bundle == null ? null : bundle.getStoringRepo();
    }

    /**
     * @return whether there was such a bundle
     */
    public boolean setBundleStatus(String name, String version, BundleType type, BundleTransactionStatus status)
            throws SQLException {
        synchronized (tables) {
            DBArtifactsBundle bundle = getArtifactsBundle(name, version, type);
            if (bundle == null) {
                return false;
            }
            bundle.setStatus(status);
            tables.save();
            return true;
        }
    }

    /**
     * @return whether there was such a bundle
     */
    public boolean setBundleStatus(long id, BundleTransactionStatus status) throws SQLException {
        synchronized (tables) {
            DBArtifactsBundle bundle = getArtifactsBundle(id);
            if (bundle == null) {
                return false;
            }
            bundle.setStatus(status);
            tables.save();
            return true;
        }
    }

    /**
     * Marks the received (TARGET) bundle of the transaction path (_intransit/<name>/<version>) COMPLETE.
     */
    public void closeTransaction(String transactionPath) throws SQLException {
        String[] parts = transactionPath.split("/");
        if (parts.length != 3 || !setBundleStatus(parts[1], parts[2], BundleType.TARGET,
                BundleTransactionStatus.COMPLETE)) {
            throw new SQLException("No bundle transaction at " + transactionPath);
        }
    }

    public List<BundleNode> getBundleNodes(long bundleId) throws SQLException {
        synchronized (tables) {
            return tables.nodes.stream().filter(node -> node.getBundleId() == bundleId).collect(Collectors.toList());
        }
    }

    /**
     * The bundle files at the path or under it ("<repo>/<path>"; the whole repository for "<repo>/").
     */
    public List<BundleNode> getBundleNodesUnder(String repoPath) throws SQLException {
        String folder = repoPath.endsWith("/") ? repoPath : repoPath + "/";
        synchronized (tables) {
            return tables.nodes.stream().filter(node -> node.getRepoPath().equals(repoPath)
                    || node.getRepoPath().startsWith(folder)).collect(Collectors.toList());
        }
    }

    /**
     * The bundle file of the item, the first one that has details of its component; null when none has.
     */
    public String getOriginalFileDetails(String repoPath) throws SQLException {
        synchronized (tables) {
            return tables.nodes.stream().filter(node -> node.getRepoPath().equals(repoPath))
                    .map(BundleNode::getOriginalFileDetails).filter(Objects::nonNull).findFirst().orElse(null);
        }
    }

    /**
     * Deletes the bundle and its files' rows.
     *
     * @return whether there was such a bundle
     */
    public boolean deleteBundle(long id) throws SQLException {
        synchronized (tables) {
            boolean deleted = tables.bundles.removeIf(bundle -> bundle.getId() == id);
            tables.nodes.removeIf(node -> node.getBundleId() == id);
            tables.save();
            return deleted;
        }
    }

    public void deleteAllBundles() throws SQLException {
        synchronized (tables) {
            tables.bundles.clear();
            tables.nodes.clear();
            tables.save();
        }
    }
}
