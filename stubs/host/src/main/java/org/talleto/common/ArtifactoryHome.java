// Stand-in for the server core: the home folder (etc/ for licences and settings, data/ for stored files) and the system settings.
package org.talleto.common;

import java.io.File;
import java.util.Properties;

public class ArtifactoryHome {

    private static volatile ArtifactoryHome current;

    private final File homeDir;
    private final ArtifactoryProperties properties;

    public ArtifactoryHome(File homeDir, Properties settings) {
        this.homeDir = homeDir.getAbsoluteFile();
        this.properties = new ArtifactoryProperties(settings);
        getEtcDir().mkdirs();
        getDataDir().mkdirs();
    }

    public static ArtifactoryHome get() {
        if (current == null) {
            throw new IllegalStateException("The home folder is not bound yet");
        }
        return current;
    }

    public static void bind(ArtifactoryHome home) {
        current = home;
    }

    public File getHomeDir() {
        return homeDir;
    }

    public File getEtcDir() {
        return new File(homeDir, "etc");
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

    public ArtifactoryProperties getArtifactoryProperties() {
        return properties;
    }

    public boolean isHaConfigured() {
        return Boolean.parseBoolean(properties.getProperty("ha.configured", "false"));
    }

    /**
     * Null when this node is not part of a cluster.
     */
    public HaNodeProperties getHaNodeProperties() {
        return isHaConfigured() ? new HaNodeProperties(Boolean.parseBoolean(properties.getProperty("ha.primary", "true"))) : null;
    }
}
