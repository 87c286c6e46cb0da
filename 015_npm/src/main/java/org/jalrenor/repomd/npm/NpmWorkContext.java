package org.jalrenor.repomd.npm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nullable;

import org.jalrenor.repomd.WorkContext;
import org.jalrenor.repomd.npm.cache.NpmMetadataCache;
import org.jalrenor.repomd.npm.model.NpmArtifactWrapper;
import org.jalrenor.repomd.npm.model.NpmMetadata;
import org.jalrenor.repomd.npm.util.NpmVersionTags;

public interface NpmWorkContext extends WorkContext {

    String getBaseUrl();

    ExecutorService getExecutorService();

    String packageName();

    void setPackageName(String value);

    String licenseAttributeKey();

    /**
     * The indexer calls this after every index run, including failed ones.
     */
    void shutdownThreadPool();

    NpmMetadataCache getMetadataCache();

    /**
     * Maps artifact path to that artifact's dist-tag properties and version; this default returns
     * null.
     */
    default Map<String, NpmVersionTags> getDistTagPropFromArtifact(List<NpmArtifactWrapper> npmArtifacts) {
        return null;
    }

    /**
     * Using this strategy when resolving corresponding versions.
     */
    default VersionResolutionStrategy getResolutionStrategy() {
        // Resolution by date unless an implementation says otherwise.
        return VersionResolutionStrategy.DATE;
    }

    /**
     * Get the latest version in case the resolution strategy is other than by date.
     *
     * @return latest metadata by the resolution strategy, may be null.
     */
    @Nullable
    NpmMetadata getLatestByVersionStrategy(List<NpmMetadata> metadataList);

    String getAlternativeDownloadUrl();

    void setAlternativeDownloadUrl(String alternativeDownloadUrl);

    /**
     * When true, the indexer warns for each artifact whose version has to be read from properties.
     */
    boolean isLoadArtifactsVersions();

    void setLoadArtifactsVersions(boolean loadArtifactsVersions);

}
