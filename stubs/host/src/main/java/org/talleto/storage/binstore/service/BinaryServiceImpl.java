// Stand-in for the server core: the binary store built at start from <home>/etc/binarystore.xml (or the file the
// setting binarystore.config names), else one plain file provider under <home>/data/filestore; it knows which paths
// hold each binary (read at start from the path trees' .binary records) and deletes a binary from the chain when its
// last path goes.
package org.talleto.storage.binstore.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.client.AccessAdminClient;
import org.jalrenor.access.client.AccessClient;
import org.jalrenor.storage.binstore.common.BinaryElementRequestImpl;
import org.jalrenor.storage.binstore.config.BinaryStoreConfigReader;
import org.jalrenor.storage.binstore.config.model.ProviderMetaData;
import org.jalrenor.storage.binstore.exceptions.BinaryNotFoundException;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManager;
import org.jalrenor.storage.binstore.ifc.BinaryProviderManagerBase;
import org.jalrenor.storage.binstore.ifc.BinaryStoreContext;
import org.jalrenor.storage.binstore.ifc.model.BinaryElement;
import org.jalrenor.storage.common.ConflictsGuard;
import org.jalrenor.storage.common.LockingMapConflictsGuard;
import org.jalrenor.storage.common.LockingMapFactoryProvider;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ArtifactoryHome;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BinaryServiceImpl extends BinaryProviderManagerBase implements BinaryService,
        org.talleto.spring.ContextCreationListener {

    private static final Logger log = LoggerFactory.getLogger(BinaryServiceImpl.class);

    public static final String CONFIG_SETTING = "binarystore.config";

    private final Object refsLock = new Object();
    @org.springframework.beans.factory.annotation.Autowired
    private org.talleto.security.access.AccessService accessService;

    public BinaryServiceImpl() {
        super(new CoreBinaryStoreContext());
    }

    @PostConstruct
    public void init() {
        ArtifactoryHome home = ArtifactoryHome.get();
        File dataDir = home.getDataDir();
        String configured = home.getArtifactoryProperties().getProperty(CONFIG_SETTING, null);
        File config = StringUtils.isBlank(configured) ? new File(home.getEtcDir(), "binarystore.xml")
                : new File(configured);
        ProviderMetaData chain;
        if (config.isFile()) {
            chain = BinaryStoreConfigReader.read(config, dataDir);
            log.info("Binary store: chain from {}", config);
        } else {
            chain = BinaryStoreConfigReader.defaultChain(dataDir);
            log.info("Binary store: one file provider under {}", new File(dataDir, "filestore"));
        }
        initialize(chain);
        ((CoreBinaryStoreContext) getBinaryStoreContext()).service = this;
        readReferences(dataDir);
    }

    /**
     * The paths that hold each binary, from the records of the path trees (data/<folder>/<key>.properties/<path>/.binary,
     * the owner "<folder>/<key>:<path>").
     */
    private void readReferences(File dataDir) {
        for (String folder : new String[]{"repositories", "trash"}) {
            File[] trees = new File(dataDir, folder).listFiles(file -> file.isDirectory()
                    && file.getName().endsWith(".properties"));
            for (File tree : trees == null ? new File[0] : trees) {
                String storage = folder + "/" + StringUtils.removeEnd(tree.getName(), ".properties");
                try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(tree.toPath())) {
                    files.filter(file -> file.getFileName().toString().equals(".binary")).forEach(file -> {
                        StoredBinary stored = StoredBinary.read(file.toFile());
                        if (stored != null) {
                            addReference(stored.getSha1(), storage + ":"
                                    + tree.toPath().relativize(file.getParent()).toString().replace(File.separatorChar, '/'));
                        }
                    });
                } catch (IOException e) {
                    throw new org.talleto.storage.StorageException("Could not read the records of " + tree, e);
                }
            }
        }
    }

    @Override
    public void onContextCreated() {
        contextCreated();
    }

    @PreDestroy
    public void destroy() {
        contextDestroyed();
    }

    @Override
    public BinaryElement addBinary(InputStream in) throws IOException {
        try (InputStream content = in) {
            return getFirstBinaryProvider().addStream(createBinaryStream(content));
        }
    }

    @Override
    public InputStream getBinary(String sha1) throws BinaryNotFoundException {
        return getFirstBinaryProvider().getStream(new BinaryElementRequestImpl(sha1));
    }

    @Override
    public boolean exists(String sha1) {
        return getFirstBinaryProvider().exists(new BinaryElementRequestImpl(sha1)).exists();
    }

    /**
     * The owners of each binary (guarded by refsLock).
     */
    private final java.util.Map<String, Set<String>> references = new java.util.HashMap<>();

    @Override
    public void addReference(String sha1, String owner) {
        synchronized (refsLock) {
            references.computeIfAbsent(sha1, key -> new LinkedHashSet<>()).add(owner);
        }
    }

    @Override
    public void removeReference(String sha1, String owner) {
        synchronized (refsLock) {
            Set<String> refs = references.get(sha1);
            if (refs == null || !refs.remove(owner) || !refs.isEmpty()) {
                return;
            }
            references.remove(sha1);
            boolean deleted = getFirstBinaryProvider().delete(new BinaryElementRequestImpl(sha1));
            log.debug("Binary {} held by no path: deleted from the binary store: {}", sha1, deleted);
        }
    }

    @Override
    public Set<String> getReferences(String sha1) {
        synchronized (refsLock) {
            return new LinkedHashSet<>(references.getOrDefault(sha1, java.util.Collections.emptySet()));
        }
    }

    @Override
    public BinaryProviderManager getBinaryProviderManager() {
        return this;
    }

    /**
     * The id under which this server is known to the Access server.
     */
    @Override
    public String getAccessServiceId() {
        return getAccessClient().getServiceId().getServiceId();
    }

    /**
     * No Access server runs beside the stand-in core: no client.
     */
    @Override
    public AccessClient getAccessClient() {
        return accessService.getAccessClient();
    }

    @Override
    public AccessAdminClient getAccessAdminClient() {
        return (AccessAdminClient) accessService.getAccessClient();
    }

    /**
     * What the core tells the providers: background work runs on this (single, primary) node, locks of this
     * process, a binary is in use while a path holds it.
     */
    private static class CoreBinaryStoreContext implements BinaryStoreContext {

        private BinaryServiceImpl service;

        private final ConflictsGuard<Object> guard = new LockingMapConflictsGuard<>();

        @Override
        public boolean canRunBackgroundTasks(String providerId) {
            org.talleto.common.ha.HaNodeProperties ha = ArtifactoryHome.get().getHaNodeProperties();
            return ha == null || ha.isPrimary();
        }

        @Override
        public LockingMapFactoryProvider getLockingMapFactoryProvider() {
            return new LockingMapFactoryProvider() {
                @SuppressWarnings("unchecked")
                @Override
                public <K> ConflictsGuard<K> getConflictsGuard() {
                    return (ConflictsGuard<K>) guard;
                }
            };
        }

        @Override
        public boolean exists(String sha1) {
            return !service.getReferences(sha1).isEmpty();
        }

        @Override
        public Properties getHaProperties() {
            return new Properties();
        }
    }
}
