// Stand-in for the server core: the bundle blobs table, each bundle's signed JWS (see BundleTables).
package org.talleto.storage.db.bundle.dao;

import java.sql.SQLException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jalrenor.security.util.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.talleto.bundle.BundleType;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;
import org.talleto.storage.db.bundle.model.DBBundleBlob;
import org.talleto.storage.db.bundle.model.DBBundleBlobsResult;

@Repository
public class BundleBlobsDao {

    @Autowired
    private BundleTables tables;

    @Autowired
    private ArtifactBundlesDao bundlesDao;

    public void create(String data, long bundleId) throws SQLException {
        synchronized (tables) {
            tables.blobs.add(new DBBundleBlob(tables.nextId(), bundleId, data));
            tables.save();
        }
    }

    /**
     * The JWS of the bundle; null when it has none.
     */
    public String getBundleBlobData(long bundleId) throws SQLException {
        synchronized (tables) {
            return tables.blobs.stream().filter(blob -> blob.getBundleId() == bundleId).map(DBBundleBlob::getData)
                    .findFirst().orElse(null);
        }
    }

    /**
     * The JWS of the bundle with its storing repository; null when there is no such bundle or it has no blob.
     */
    public DBBundleBlobsResult getBundleBlobData(String name, String version, BundleType type) throws SQLException {
        DBArtifactsBundle bundle = bundlesDao.getArtifactsBundle(name, version, type);
        String data = bundle == null ? null : getBundleBlobData(bundle.getId());
        return data == null ? null : new DBBundleBlobsResult(data, bundle.getStoringRepo());
    }

    /**
     * The JWS of the blob id; null when there is none.
     */
    public String getBundleBlobDataById(long blobId) throws SQLException {
        synchronized (tables) {
            return tables.blobs.stream().filter(blob -> blob.getId() == blobId).map(DBBundleBlob::getData)
                    .findFirst().orElse(null);
        }
    }

    /**
     * Every blob by the type of its bundle: blob id to the bundle's name and version.
     */
    public Map<BundleType, Map<Long, Pair<String, String>>> getAllBlobIdsForExport() throws SQLException {
        Map<BundleType, Map<Long, Pair<String, String>>> result = new EnumMap<>(BundleType.class);
        synchronized (tables) {
            for (DBBundleBlob blob : tables.blobs) {
                DBArtifactsBundle bundle = bundlesDao.getArtifactsBundle(blob.getBundleId());
                if (bundle != null) {
                    result.computeIfAbsent(bundle.getType(), type -> new LinkedHashMap<>())
                            .put(blob.getId(), new Pair<>(bundle.getName(), bundle.getVersion()));
                }
            }
        }
        return result;
    }

    public void deleteBlob(long bundleId) throws SQLException {
        synchronized (tables) {
            tables.blobs.removeIf(blob -> blob.getBundleId() == bundleId);
            tables.save();
        }
    }

    public void deleteAllBlobs() throws SQLException {
        synchronized (tables) {
            tables.blobs.clear();
            tables.save();
        }
    }
}
