// Stand-in for the server core: the configuration of a repository that holds or fetches files (local, cache, remote).
package org.talleto.descriptor.repo;

public abstract class RealRepoDescriptor extends RepoBaseDescriptor {

    private boolean blackedOut;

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
