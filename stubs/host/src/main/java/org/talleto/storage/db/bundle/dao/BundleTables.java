// Stand-in for the server core: the database tables of release bundles (bundles, their files, their blobs), kept in
// memory and written to data/bundles/bundles.json on each change.
package org.talleto.storage.db.bundle.dao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.stereotype.Component;
import org.talleto.common.ArtifactoryHome;
import org.talleto.storage.db.bundle.model.BundleNode;
import org.talleto.storage.db.bundle.model.DBArtifactsBundle;
import org.talleto.storage.db.bundle.model.DBBundleBlob;

@Component
public class BundleTables {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public List<DBArtifactsBundle> bundles = new ArrayList<>();
    public List<BundleNode> nodes = new ArrayList<>();
    public List<DBBundleBlob> blobs = new ArrayList<>();
    public long nextId = 1;

    private File file;

    @PostConstruct
    public void load() throws IOException {
        file = new File(ArtifactoryHome.get().getDataDir(), "bundles/bundles.json");
        if (file.isFile()) {
            MAPPER.readerForUpdating(this).readValue(file);
        }
    }

    synchronized long nextId() {
        return nextId++;
    }

    /**
     * Writes the tables as they are now.
     */
    synchronized void save() {
        try {
            file.getParentFile().mkdirs();
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file, this);
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not write " + file + ": " + e.getMessage(), e);
        }
    }
}
