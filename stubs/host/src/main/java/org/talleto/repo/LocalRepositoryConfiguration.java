// Stand-in for the server core: a local repository's configuration as the REST API reads and writes it.
package org.talleto.repo;

import java.util.List;

/**
 * Read-only view of a local repository's settings, which LocalRepositoryConfigurationImpl fills in
 * and can change.
 */
public interface LocalRepositoryConfiguration extends RepositoryConfiguration {

    String getChecksumPolicyType();

    boolean isHandleReleases();

    boolean isHandleSnapshots();

    int getMaxUniqueSnapshots();

    int getMaxUniqueTags();

    String getDockerApiVersion();

    boolean isBlockPushingSchema1();

    String getSnapshotVersionBehavior();

    boolean isSuppressPomConsistencyChecks();

    boolean isBlackedOut();

    List<String> getPropertySets();

    boolean isArchiveBrowsingEnabled();

    boolean isXrayIndex();

    boolean isDownloadRedirect();

    boolean isPriorityResolution();

    boolean isCalculateYumMetadata();

    int getYumRootDepth();

    String getYumGroupFileNames();

    boolean isEnableFileListsIndexing();

    boolean isDebianTrivialLayout();

    List<String> getOptionalIndexCompressionFormats();
}
