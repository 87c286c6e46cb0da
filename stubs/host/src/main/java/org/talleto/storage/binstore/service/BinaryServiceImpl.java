// Stand-in for the server core: the binary store built at start from <home>/etc/binarystore.xml (or the file the
// setting binarystore.config names), else one plain file provider under <home>/data/filestore; it keeps which paths
// hold each binary (data/binarystore/refs) and deletes a binary from the chain when its last path goes.
package org.talleto.storage.binstore.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
    // this context's (a test may run two)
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

    @Override
    public void addReference(String sha1, String owner) {
        synchronized (refsLock) {
            Set<String> refs = getReferences(sha1);
            if (refs.add(owner)) {
                writeRefs(sha1, refs);
            }
        }
    }

    @Override
    public void removeReference(String sha1, String owner) {
        synchronized (refsLock) {
            Set<String> refs = getReferences(sha1);
            if (!refs.remove(owner)) {
                return;
            }
            writeRefs(sha1, refs);
            if (refs.isEmpty()) {
                boolean deleted = getFirstBinaryProvider().delete(new BinaryElementRequestImpl(sha1));
                log.debug("Binary {} held by no path: deleted from the binary store: {}", sha1, deleted);
            }
        }
    }

    @Override
    public Set<String> getReferences(String sha1) {
        File file = refsFile(sha1);
        Set<String> refs = new LinkedHashSet<>();
        if (file.isFile()) {
            try {
                for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                    if (!line.isEmpty()) {
                        refs.add(line);
                    }
                }
            } catch (IOException e) {
                throw new org.talleto.storage.StorageException("Could not read " + file, e);
            }
        }
        return refs;
    }

    private void writeRefs(String sha1, Set<String> refs) {
        File file = refsFile(sha1);
        try {
            if (refs.isEmpty()) {
                Files.deleteIfExists(file.toPath());
            } else {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), refs, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new org.talleto.storage.StorageException("Could not write " + file, e);
        }
    }

    private static File refsFile(String sha1) {
        return new File(ArtifactoryHome.get().getDataDir(), "binarystore/refs/" + sha1.substring(0, 2) + "/" + sha1);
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
        return accessService.getArtifactoryServiceId().getFormattedName();
    }

    /**
     * This server's access client (its token keys under the home's access/etc/keys).
     */
    @Override
    public AccessClient getAccessClient() {
        return accessService.getAccessClient();
    }

    /**
     * The same client: it acts with this server's own rights.
     */
    @Override
    public AccessAdminClient getAccessAdminClient() {
        return (AccessAdminClient) accessService.getAccessClient();
    }

    /**
     * What the core tells the providers: background work runs on this (single, primary) node, locks of this
     * process, a binary is in use while a path holds it.
     */
    private static class CoreBinaryStoreContext implements BinaryStoreContext {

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
            return refsFile(sha1).isFile();
        }

        @Override
        public Properties getHaProperties() {
            return new Properties();
        }
    }
}
