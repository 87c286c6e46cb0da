// Stand-in for the server core: the configuration of a repository that holds or fetches files (local, cache, remote).
package org.talleto.descriptor.repo;

/**
 * Holds a real repository's blackout flag and property sets. Priority resolution always comes from
 * server settings keyed by getKey(), and so do Xray indexing and Xray config until their setters
 * run, so the key must be set before these give a per-repository answer.
 */
public abstract class RealRepoDescriptor extends RepoBaseDescriptor {

    private boolean blackedOut;
    /**
     * Whether Xray indexes the repository; until set, the setting repo.<key>.xrayIndex (default false).
     */
    private Boolean xrayIndex;
    /**
     * The repository's Xray download-blocking settings; until set, from the settings
     * repo.<key>.xray.minimumBlockedSeverity and repo.<key>.xray.blockUnscannedArtifacts (none when neither is there).
     */
    private XrayRepoConfig xrayConfig;
    private boolean xrayConfigSet;

    @Override
    public boolean isReal() {
        return true;
    }

    public boolean isBlackedOut() {
        return blackedOut;
    }

    public void setBlackedOut(boolean blackedOut) {
        this.blackedOut = blackedOut;
    }

    public abstract boolean isLocal();

    /**
     * Whether a virtual repository asks this one first (setting repo.<key>.priorityResolution).
     */
    public boolean isPriorityResolution() {
        return Boolean.parseBoolean(org.talleto.common.ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("repo." + getKey() + ".priorityResolution", "false"));
    }

    public boolean isXrayIndex() {
        return xrayIndex != null ? xrayIndex : Boolean.parseBoolean(org.talleto.common.ArtifactoryHome.get()
                .getArtifactoryProperties().getProperty("repo." + getKey() + ".xrayIndex", "false"));
    }

    public void setXrayIndex(boolean xrayIndex) {
        this.xrayIndex = xrayIndex;
    }

    public XrayRepoConfig getXrayConfig() {
        if (!xrayConfigSet) {
            org.talleto.common.ArtifactoryProperties settings = org.talleto.common.ArtifactoryHome.get()
                    .getArtifactoryProperties();
            String severity = settings.getProperty("repo." + getKey() + ".xray.minimumBlockedSeverity", null);
            String blockUnscanned = settings.getProperty("repo." + getKey() + ".xray.blockUnscannedArtifacts", null);
            if (severity != null || blockUnscanned != null) {
                // Built anew on each call until the config is set, so changes to it are not kept;
                // a missing blockUnscannedArtifacts setting parses to false.
                XrayRepoConfig config = new XrayRepoConfig();
                config.setEnabled(true);
                config.setMinimumBlockedSeverity(severity);
                config.setBlockUnscannedArtifacts(Boolean.parseBoolean(blockUnscanned));
                return config;
            }
        }
        return xrayConfig;
    }

    public void setXrayConfig(XrayRepoConfig xrayConfig) {
        this.xrayConfig = xrayConfig;
        this.xrayConfigSet = true;
    }

    private java.util.List<org.talleto.descriptor.property.PropertySet> propertySets = new java.util.ArrayList<>();

    public java.util.List<org.talleto.descriptor.property.PropertySet> getPropertySets() {
        return propertySets;
    }

    public void setPropertySets(java.util.List<org.talleto.descriptor.property.PropertySet> propertySets) {
        this.propertySets = propertySets;
    }

    public boolean isPropertySetExists(String propertySetName) {
        return propertySets.stream().anyMatch(set -> propertySetName.equals(set.getName()));
    }

    public void addPropertySet(org.talleto.descriptor.property.PropertySet propertySet) {
        propertySets.add(propertySet);
    }
}
