// Stand-in for the server core: the configuration of a repository (local, cache, remote or virtual).
package org.talleto.descriptor.repo;

public interface RepoDescriptor extends org.talleto.descriptor.Descriptor {

    String getKey();

    RepoType getType();

    boolean isForceNugetAuthentication();

    String getDescription();

    boolean isReal();

    boolean isCache();

    /**
     * The repository's include pattern (settings repo.<key>.includesPattern, default all).
     */
    default String getIncludesPattern() {
        return org.talleto.common.ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("repo." + getKey() + ".includesPattern", "**/*");
    }

    /**
     * The repository's exclude pattern (settings repo.<key>.excludesPattern, default none).
     */
    default String getExcludesPattern() {
        return org.talleto.common.ArtifactoryHome.get().getArtifactoryProperties()
                .getProperty("repo." + getKey() + ".excludesPattern", "");
    }

    /**
     * The repository's layout; null when it has none.
     */
    default RepoLayout getRepoLayout() {
        return null;
    }
}
