package org.talleto.addon.blob.provider;

/**
 * Callers treat a blank result as not found and pass any other result on as a sha2 checksum.
 */
public interface ClosestVersionProvider {

    /**
     * Resolve the checksum of the closest version of a component/artifact in the system
     * @param componentName Format depends on the packaging type. Format expected e.g. com.artifactory:artifactory-client-java
     * @param componentVersion Exact version of the component
     * @param artifactName Optional. Can be NULL or empty
     */
    String getClosestVersionChecksum(String componentName, String componentVersion, String artifactName);
}
