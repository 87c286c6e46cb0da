package org.talleto.addon.replication.core.context.server;

import org.talleto.repo.ArtifactoryStandardUrlResolver;
import org.talleto.version.ArtifactoryVersion;

public class TargetServerInfo {

    /**
     * Resolved from the URL in the replication settings
     */
    //Artifactory server instance URL
    public String instanceUrl;
    //Repo key
    public String repoKey;

    /**
     * Generated and not user related
     */
    public ArtifactoryVersion version;

    /**
     * Target server instance id
     */
    public String id;

    public void modifyBy(String targetUrl) {
        ArtifactoryStandardUrlResolver artifactoryStandardUrlResolver = new ArtifactoryStandardUrlResolver(targetUrl);
        instanceUrl = artifactoryStandardUrlResolver.getBaseUrl();
        repoKey = artifactoryStandardUrlResolver.getRepoKey();
    }
}
