// Stand-in for the server core: the home folder (etc/ for licences and settings, data/ for stored files) and the system settings.
package org.talleto.common;

import java.io.File;
import java.util.Properties;

public class ArtifactoryHome {

    private static volatile ArtifactoryHome current;
    private static final ThreadLocal<ArtifactoryHome> threadHome = new ThreadLocal<>();

    private final File homeDir;
    private final ArtifactoryProperties properties;

    public ArtifactoryHome(File homeDir, Properties settings) {
        this.homeDir = homeDir.getAbsoluteFile();
        this.properties = new ArtifactoryProperties(settings);
        getEtcDir().mkdirs();
        getDataDir().mkdirs();
    }

    /**
     * The home bound to the current thread, else the last one bound.
     */
    public static ArtifactoryHome get() {
        ArtifactoryHome home = threadHome.get();
        if (home == null) {
            home = current;
        }
        if (home == null) {
            throw new IllegalStateException("The home folder is not bound yet");
        }
        return home;
    }

    public static boolean isBound() {
        return threadHome.get() != null || current != null;
    }

    /**
     * Binds the home to the current thread, and as the home of the threads that have none.
     */
    public static void bind(ArtifactoryHome home) {
        current = home;
        threadHome.set(home);
    }

    /**
     * Binds the home to the current thread only.
     */
    public static void bindThread(ArtifactoryHome home) {
        threadHome.set(home);
    }

    /**
     * Unbinds the current thread's home.
     */
    public static void unbind() {
        threadHome.remove();
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return new File(homeDir, "etc");
    }

    /**
     * The user plugins' scripts (etc/plugins).
     */
    public File getPluginsDir() {
        return new File(getEtcDir(), "plugins");
    }

    /**
     * The etc folder shared by the nodes of a cluster (the stand-in runs one node: its etc folder).
     */
    public File getHaAwareEtcDir() {
        return getEtcDir();
    }

    /**
     * The service-account JSON file the Google Cloud Storage binary provider signs in with (etc/gcp.credentials.json).
     */
    public File getBinaryStoreGcpCredentialsFile() {
        return new File(getEtcDir(), "gcp.credentials.json");
    }

    /**
     * The home of the replicator bundled with the server (its settings file in etc/).
     */
    public File getBundledReplicatorHomeDir() {
        return new File(homeDir, "replicator");
    }

    public File getDataDir() {
        return new File(homeDir, "data");
    }

    /**
     * The server's log files (logs), made when missing.
     */
    public File getLogDir() {
        File logDir = new File(homeDir, "logs");
        logDir.mkdirs();
        return logDir;
    }

    /**
     * Where support bundles are compressed before they are stored (data/support), made when missing.
     */
    public File getSupportDir() {
        File supportDir = new File(getDataDir(), "support");
        supportDir.mkdirs();
        return supportDir;
    }

    /**
     * The folder uploads are kept in while they are handled (data/tmp/artifactory-uploads), made when missing.
     */
    public File getTempUploadDir() {
        File tempUploadDir = new File(getDataDir(), "tmp/artifactory-uploads");
        tempUploadDir.mkdirs();
        return tempUploadDir;
    }

    /**
     * A folder for temporary work files (data/tmp/work), made when missing.
     */
    public File getTempWorkDir() {
        File tempWorkDir = new File(getDataDir(), "tmp/work");
        tempWorkDir.mkdirs();
        return tempWorkDir;
    }

    /**
     * The database settings (setting db.type, default derby).
     */
    public org.talleto.common.config.db.ArtifactoryDbProperties getDBProperties() {
        return new org.talleto.common.config.db.ArtifactoryDbProperties(org.jalrenor.storage.DbType.valueOf(
                getArtifactoryProperties().getProperty("db.type", "derby").toUpperCase()));
    }

    /**
     * The key that decrypts SAML assertions encrypted for this server (etc/security/saml/private.key, PEM).
     */
    public File getArtifactorySAMLEncryptedAssertionPrivateKeyFile() {
        return new File(getEtcDir(), "security/saml/private.key");
    }

    /**
     * The certificate of that key (etc/security/saml/public.key, PEM).
     */
    public File getArtifactorySAMLEncryptedAssertionPublicKeyFile() {
        return new File(getEtcDir(), "security/saml/public.key");
    }

    private final org.talleto.mime.MimeTypes mimeTypes = new org.talleto.mime.MimeTypes();

    public org.talleto.mime.MimeTypes getMimeTypes() {
        return mimeTypes;
    }

    public ArtifactoryProperties getArtifactoryProperties() {
        return properties;
    }

    public boolean isHaConfigured() {
        return Boolean.parseBoolean(properties.getProperty("ha.configured", "false"));
    }

    /**
     * Null when this node is not part of a cluster.
     */
    public org.talleto.common.ha.HaNodeProperties getHaNodeProperties() {
        return isHaConfigured() ? new org.talleto.common.ha.HaNodeProperties(
                properties.getProperty("serverId", "node1"), properties) : null;
    }

    /**
     * The wrapper of the master key; the stand-in keeps no master key, so values are stored as given.
     */
    public org.jalrenor.security.crypto.EncryptionWrapper getArtifactoryEncryptionWrapper() {
        return new org.jalrenor.security.crypto.EncryptionWrapper() {
            @Override
            public String encryptIfNeeded(String value) {
                return value;
            }

            @Override
            public DecryptionStatusHolder decryptIfNeeded(String value) {
                return new DecryptionStatusHolder(value, false);
            }
        };
    }
}
