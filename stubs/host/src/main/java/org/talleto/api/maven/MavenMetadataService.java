// Stand-in for the server core: calculates the maven-metadata.xml files of Maven repositories.
package org.talleto.api.maven;

public interface MavenMetadataService {

    /**
     * Calculates the metadata under the work item's path, in the background.
     */
    void calculateMavenMetadataAsync(MavenMetadataWorkItem workItem);
}
