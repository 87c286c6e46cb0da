// Stand-in for the server core: searches of the stored items.
package org.talleto.api.search;

import org.talleto.api.search.property.PropertySearchControls;
import org.talleto.api.search.property.PropertySearchResult;

public interface SearchService {

    /**
     * The items of the repositories searched that have all the properties asked for.
     */
    ItemSearchResults<PropertySearchResult> searchProperty(PropertySearchControls controls);

    /**
     * The files of the local repositories and caches that have every checksum asked for; InvalidChecksumException
     * when a checksum is not one of its kind.
     */
    java.util.Set<org.talleto.repo.RepoPath> searchArtifactsByChecksum(
            org.talleto.api.search.artifact.ChecksumSearchControls controls)
            throws org.talleto.api.search.exception.InvalidChecksumException;

    /**
     * The build runs that have an artifact of that SHA-1 or MD5.
     */
    java.util.Set<org.talleto.build.BuildRun> findBuildsByArtifactChecksum(String sha1, String md5);

    /**
     * The build runs that have a dependency of that SHA-1 or MD5.
     */
    java.util.Set<org.talleto.build.BuildRun> findBuildsByDependencyChecksum(String sha1, String md5);

    /**
     * The builds that used a dependency of the checksums (the stand-in's builds know SHA-1 and MD5 of their
     * dependencies: the SHA-256 is not looked at).
     */
    default java.util.Set<org.talleto.build.BuildRun> findBuildsByDependencyChecksum(String sha1, String sha256,
            String md5) {
        return findBuildsByDependencyChecksum(sha1, md5);
    }

    /**
     * The stored files of every repository whose name matches the query (* and ? are wildcards).
     */
    ItemSearchResults<org.talleto.api.search.artifact.ArtifactSearchResult> searchArtifacts(
            org.talleto.api.search.artifact.ArtifactSearchControls controls);

    /**
     * The items under the path downloaded since the time (at most limit); this core counts no downloads, so none.
     */
    default java.util.stream.Stream<org.talleto.aql.result.rows.AqlStatistics> getDownloadedSinceEventsStatistics(
            org.talleto.repo.RepoPath repoPath, long since, long limit) {
        return java.util.stream.Stream.empty();
    }

    /**
     * As {@link #getDownloadedSinceEventsStatistics}, for downloads through remotes of other servers; none.
     */
    default java.util.stream.Stream<org.talleto.aql.result.rows.AqlStatistics> getRemoteDownloadedSinceEventsStatistics(
            org.talleto.repo.RepoPath repoPath, long since, long limit) {
        return java.util.stream.Stream.empty();
    }

    /**
     * The items under the path downloaded exactly at the time; none.
     */
    default java.util.stream.Stream<org.talleto.aql.result.rows.AqlStatistics> getTimestampStatsEvents(
            org.talleto.repo.RepoPath repoPath, long time, boolean remote) {
        return java.util.stream.Stream.empty();
    }
}
