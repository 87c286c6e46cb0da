/*
 * Gathers the distinct versions of one artifact, given by group and module plus an optional exact
 * version or a pattern containing '*' or '?', across a set of repositories. The constructor fixes
 * the query and resolves the repository keys once: every local repository, remote ones only when
 * remote is set, and members of virtual repositories, or else an explicit list. getResults then
 * visits each key, builds the layout's base path once per layout, checks read permission, and
 * collects versions. Default Maven layouts read maven-metadata.xml through the download service
 * and fall back to a version-unit search. Other layouts combine an optional remote folder listing
 * with that search on the local cache. Entries pile into one hash set, so a version found in
 * several repositories appears once, and the set goes to the result with a MavenVersionComparator.
 */
package org.talleto.addon.rest;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.maven.artifact.repository.metadata.Metadata;
import org.apache.maven.artifact.repository.metadata.Snapshot;
import org.apache.maven.artifact.repository.metadata.SnapshotVersion;
import org.apache.maven.artifact.repository.metadata.Versioning;
import org.talleto.addon.rest.util.RepoSearchHelper;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.module.ModuleInfo;
import org.talleto.api.module.ModuleInfoBuilder;
import org.talleto.api.module.ModuleInfoUtils;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.InternalArtifactoryRequest;
import org.talleto.api.request.InternalRequestFactory;
import org.talleto.api.rest.search.result.ArtifactVersionsResult;
import org.talleto.api.rest.search.result.VersionEntry;
import org.talleto.api.search.ItemSearchResults;
import org.talleto.api.search.deployable.VersionUnitSearchControls;
import org.talleto.api.search.deployable.VersionUnitSearchResult;
import org.talleto.api.security.AuthorizationService;
import org.talleto.descriptor.repo.RepoBaseDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.maven.MavenModelUtils;
import org.talleto.maven.versioning.MavenVersionComparator;
import org.talleto.mime.MavenNaming;
import org.talleto.model.common.RepoPathImpl;
import org.talleto.repo.LocalCacheRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.remote.browse.RemoteItem;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.virtual.VirtualRepo;
import org.talleto.request.InternalCapturingResponse;
import org.talleto.rest.exception.NotFoundException;
import org.talleto.search.InternalSearchService;
import org.talleto.util.CollectionUtils;
import org.talleto.util.RepoLayoutUtils;
import org.jalrenor.client.util.PathUtils;
import org.jalrenor.common.StringList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactVersionsHelper {

    private static final Logger log = LoggerFactory.getLogger(ArtifactVersionsHelper.class);

    private InternalSearchService searchService;
    private InternalRepositoryService repositoryService = ContextHelper.get().beanForType(InternalRepositoryService.class);
    private DownloadService downloadService;

    /**
     * Holds concrete repository keys only; virtual repositories are expanded into their member
     * keys before they get here.
     */
    private Set<String> repos;
    private String groupId;
    private String artifactId;
    private String version;
    /**
     * Decides both whether remote repositories and remote members of virtual repositories are
     * searched and whether remote folder listings are made for non-Maven layouts.
     */
    private boolean remote;
    /**
     * Passed unchanged to each version-unit search control.
     */
    private boolean limitSearch;
    private AuthorizationService authorizationService;

    /**
     * A null or empty list means every repository; a listed key that is neither virtual nor a
     * known repository makes construction throw NotFoundException.
     */
    public ArtifactVersionsHelper(@Nullable StringList reposToSearch, String groupId, String artifactId,
                                  String version, boolean remote, boolean limitSearch) {
        this.repos = getLocalAndRemoteReposToSearch(reposToSearch, remote);
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
        this.remote = remote;
        this.limitSearch = limitSearch;

        this.searchService = ContextHelper.get().beanForType(InternalSearchService.class);
        this.downloadService = ContextHelper.get().beanForType(DownloadService.class);
        this.authorizationService = ContextHelper.get().beanForType(AuthorizationService.class);
    }

    /**
     * Nothing is cached between calls, so each call repeats every metadata download, listing and
     * search.
     */
    public ArtifactVersionsResult getResults() {
        Set<VersionEntry> results = constructVersionsResult();
        return new ArtifactVersionsResult(results, new MavenVersionComparator());
    }

    /**
     * A repository is skipped when its key no longer resolves, its layout is null, its base path
     * comes out blank or the caller cannot read that path. The map memoizes base paths by layout,
     * because the path depends only on the layout and the fixed query fields.
     */
    private Set<VersionEntry> constructVersionsResult() {
        Set<VersionEntry> resultSet = Sets.newHashSet();
        Map<RepoLayout, String> layoutPathsMap = Maps.newHashMap();

        for (String repoKey : repos) {
            Repo repo = repositoryService.repositoryByKey(repoKey);
            RepoLayout repoLayout = repo != null ? repo.getDescriptor().getRepoLayout() : null;
            if (repoLayout == null) {
                continue;
            }
            String artifactPath = getArtifactPath(layoutPathsMap, repoLayout);
            if (StringUtils.isBlank(artifactPath)) {
                continue;
            }
            RepoPath repoPath = RepoPathFactory.create(repoKey, artifactPath);
            // Permission is checked on the artifact's base path, not on each version found under
            // it.
            if (!authorizationService.canRead(repoPath)) {
                continue;
            }
            addFoundArtifactsResultsToSet(resultSet, repo, repoLayout, artifactPath, repoPath);
        }

        return resultSet;
    }

    /**
     * Returns a set, so a key reached both directly and through one or more virtual repositories
     * is searched only once.
     */
    private Set<String> getLocalAndRemoteReposToSearch(StringList reposToSearch, boolean remote) {
        Set<String> repos = Sets.newHashSet();
        // by default all repos are searched
        if (CollectionUtils.isNullOrEmpty(reposToSearch)) {
            addAllRepos(repos, remote);
        } else {
            addReposFromList(reposToSearch, remote, repos);
        }

        return repos;
    }

    /**
     * Local keys are always added, remote keys only when remote is set, and then the members of
     * every virtual repository are added as well; keys already present are absorbed by the set.
     */
    private void addAllRepos(Set<String> repos, boolean remote) {
        repositoryService.getLocalRepoDescriptors().stream()
                .map(RepoBaseDescriptor::getKey)
                .forEach(repos::add);

        if (remote) {
            repositoryService.getRemoteRepoDescriptors().stream()
                    .map(RepoBaseDescriptor::getKey)
                    .forEach(repos::add);
        }

        repositoryService.getVirtualRepositories().forEach(repo -> addReposFromVirtual(repo, remote, repos));
    }

    /**
     * Keys are checked as virtual first, so a virtual key is expanded and never added itself. The
     * first unknown key throws and stops processing of the rest of the list.
     */
    private void addReposFromList(StringList reposToSearch, boolean remote, Set<String> repos) {
        for (String repoToSearch : reposToSearch) {
            VirtualRepo virtualRepo = repositoryService.virtualRepositoryByKey(repoToSearch);
            if (virtualRepo != null) {
                addReposFromVirtual(virtualRepo, remote, repos);
            } else {
                Repo repo = repositoryService.repositoryByKey(repoToSearch);
                if (repo != null) {
                    repos.add(repoToSearch);
                } else {
                    throw new NotFoundException("Repository " + repoToSearch + " does not exist");
                }
            }
        }
    }

    /**
     * The remote flag selects which helper expands the virtual repository, keeping remote members
     * out when remote is off.
     */
    private void addReposFromVirtual(VirtualRepo virtualRepo, boolean remote, Set<String> repos) {
        if (remote) {
            repos.addAll(RepoSearchHelper.getLocalAndRemoteRepoKeysFromVirtual(virtualRepo));
        } else {
            repos.addAll(RepoSearchHelper.getRealRepoKeysFromVirtual(virtualRepo));
        }
    }

    /**
     * For a default Maven layout with no wildcard in the version, a base revision is added: a
     * non-blank release such as 1.0 becomes 1.0-SNAPSHOT, while a snapshot, blank or null version
     * is used as given. A wildcard version, like any non-Maven layout, gives only organization and
     * module.
     */
    private String getArtifactPath(Map<RepoLayout, String> layoutPathsMap, RepoLayout repoLayout) {
        String artifactPath;

        if (layoutPathsMap.containsKey(repoLayout)) {
            artifactPath = layoutPathsMap.get(repoLayout);
        } else {
            ModuleInfoBuilder builder = new ModuleInfoBuilder().organization(groupId).module(artifactId);
            if (RepoLayoutUtils.isDefaultM2(repoLayout)) {
                //Even if the version is null, it will be search maven metadata at the artifact level.
                char[] wildcardsArr = {'*', '?'};
                // containsNone is true for a null version, so a missing version still reaches the
                // inner test and ends up as a null base revision.
                if (StringUtils.containsNone(version, wildcardsArr)) {
                    if (!StringUtils.isBlank(version) && !MavenNaming.isSnapshot(version)) {
                        builder.baseRevision(version + "-" + "SNAPSHOT");
                    } else {
                        builder.baseRevision(version);
                    }
                }

            }
            artifactPath = ModuleInfoUtils.constructBaseItemPath(builder.build(), repoLayout);
            // Stored even when blank, so the layout is not rebuilt and each later repository with
            // it is skipped too.
            layoutPathsMap.put(repoLayout, artifactPath);
        }
        return artifactPath;
    }

    private void addFoundArtifactsResultsToSet(Set<VersionEntry> resultSet, Repo repo, RepoLayout repoLayout,
                                               String artifactPath, RepoPath repoPath) {
        // first we need to check if default maven metadata exists in the searched repo
        if (RepoLayoutUtils.isDefaultM2(repoLayout)) {
            addFoundArtifactsFromMavenRepo(resultSet, repo, repoLayout, repoPath);
        } else {
            addFoundArtifactsFromNonMavenRepo(resultSet, repo, repoLayout, artifactPath, repoPath);
        }
    }

    /**
     * Metadata is tried first; an IOException is logged only at debug level and counts as no
     * metadata. When that fails for a remote repository, the search moves to its local cache under
     * the same path; without a cache the original path is kept.
     */
    private void addFoundArtifactsFromMavenRepo(Set<VersionEntry> resultSet, Repo repo, RepoLayout repoLayout,
                                                RepoPath repoPath) {
        boolean foundMavenMetadata = false;
        // first we try to see if there is maven metadata in the remote/local repo
        try {
            foundMavenMetadata = collectMavenRepoLayoutVersions(repoPath, resultSet, repoLayout);
        } catch (IOException e) {
            log.debug("Failed to retrieve version info from maven metadata", e);
        }

        if (!foundMavenMetadata) {
            // if no metadata found do full scan on the local cache
            if (repo instanceof RemoteRepo) {
                repo = ((RemoteRepo) repo).getLocalCacheRepo();
                if (repo != null) {
                    // replace repoPath
                    repoPath = RepoPathFactory.create(repo.getKey(), repoPath.getPath());
                }
            }
            // Entries already added by a partly completed metadata pass remain in the set, so this
            // scan can only add to them.
            resultSet.addAll(collectFullScanRepoLayoutVersions(repoPath, repoLayout));
        }
    }

    /**
     * For remote repositories a folder listing is made only when the remote flag is set and the
     * repository allows listing; the version-unit search then always runs, on the local cache when
     * one exists and otherwise on the given path.
     */
    private void addFoundArtifactsFromNonMavenRepo(Set<VersionEntry> resultSet, Repo repo, RepoLayout repoLayout,
                                                   String artifactPath, RepoPath repoPath) {
        if (repo instanceof RemoteRepo) {
            RemoteRepo remoteRepo = (RemoteRepo) repo;
            if (remote && remoteRepo.isListRemoteFolderItems()) {
                ModuleInfo moduleInfo = new ModuleInfoBuilder().organization(groupId).module(artifactId).build();
                RepoLayout remoteRepoLayout = remoteRepo.getDescriptor().getRemoteRepoLayout();
                if (remoteRepoLayout != null) {
                    // Rebuilt from the remote layout, with no version, because files on the remote
                    // side follow that layout; with no remote layout the caller's path is kept.
                    artifactPath = ModuleInfoUtils.constructBaseItemPath(moduleInfo, remoteRepoLayout);
                }
                if (!StringUtils.isBlank(artifactPath)) {
                    resultSet.addAll(collectRemoteFileListing(remoteRepo, artifactPath, remoteRepoLayout));
                }
            }

            // Replaced whatever the remote flag says, so the version-unit search always targets
            // the cache when there is one.
            LocalCacheRepo cacheRepo = remoteRepo.getLocalCacheRepo();
            if (cacheRepo != null) {
                // replace repoPath
                repoPath = RepoPathFactory.create(cacheRepo.getKey(), repoPath.getPath());
            }
        }
        resultSet.addAll(collectFullScanRepoLayoutVersions(repoPath, repoLayout));
    }

    /**
     * Walks the remote tree recursively, making one listing request per directory visited. Each
     * file's URL is made relative to the repository URL, parsed with the remote layout, and, when
     * valid, turned into an entry with the repository's own layout.
     */
    private Set<VersionEntry> collectRemoteFileListing(RemoteRepo repo, String artifactPath,
                                                       RepoLayout remoteRepoLayout) {
        Set<VersionEntry> versionEntries = Sets.newHashSet();
        // non integration search means no version was requested
        boolean nonIntegrationSearch = StringUtils.isBlank(version);

        List<RemoteItem> remoteItems = repo.listRemoteResources(artifactPath);
        for (RemoteItem item : remoteItems) {
            if (item.isDirectory()) {
                // A slash is ensured between parent path and child name so nested paths stay well
                // formed.
                versionEntries.addAll(collectRemoteFileListing(repo, PathUtils.addTrailingSlash(artifactPath) + item.getName(), remoteRepoLayout));
            } else {
                // if it is a file fetch the relative path to it from the url
                String relativePath = PathUtils.getRelativePath(repo.getUrl(), item.getUrl());
                // Once filled in, the fallback stays for the rest of this call's items and for
                // recursive calls made after it.
                if (remoteRepoLayout == null) {
                    remoteRepoLayout = repo.getDescriptor().getRepoLayout();
                }
                ModuleInfo itemModuleInfo = ModuleInfoUtils.moduleInfoFromArtifactPath(relativePath, remoteRepoLayout);
                if (itemModuleInfo.isValid()) {
                    VersionEntry versionEntry = getVersionEntryFromModuleInfo(itemModuleInfo,
                            repo.getDescriptor().getRepoLayout(), nonIntegrationSearch);
                    if (versionEntry != null) {
                        versionEntries.add(versionEntry);
                    }
                }
            }
        }
        return versionEntries;
    }

    /**
     * Searches version units under the given path. Each unit's module info goes through the same
     * filtering as remote listings, and units that yield no entry are dropped.
     */
    private Set<VersionEntry> collectFullScanRepoLayoutVersions(RepoPath repoPath, RepoLayout repoLayout) {
        log.debug("Performing full scan artifact versions search...");
        VersionUnitSearchControls controls = new VersionUnitSearchControls(repoPath);
        controls.setLimitSearchResults(limitSearch);
        ItemSearchResults<VersionUnitSearchResult> searchResults = (ItemSearchResults) searchService.searchVersionUnits(controls);

        // non integration search means no version was requested
        boolean nonIntegrationSearch = StringUtils.isBlank(version);

        Set<VersionEntry> resultSet = Sets.newHashSet();
        for (VersionUnitSearchResult searchResult : searchResults.getResults()) {
            ModuleInfo versionUnitModuleInfo = searchResult.getVersionUnit().getModuleInfo();
            VersionEntry versionEntry =
                    getVersionEntryFromModuleInfo(versionUnitModuleInfo, repoLayout, nonIntegrationSearch);
            if (versionEntry != null) {
                resultSet.add(versionEntry);
            }
        }
        return resultSet;
    }

    /**
     * Three cases. With a wildcard version, any module whose constructed version is non-blank is
     * accepted. With no version, a release gives its base revision and an integration module its
     * full constructed version. With an exact version, only integration modules are kept, and only
     * when their base revision is a substring of the version: for 2.1-SNAPSHOT, base revisions 2.1
     * and even 1 both match. Anything else returns null.
     */
    private VersionEntry getVersionEntryFromModuleInfo(ModuleInfo moduleInfo, RepoLayout repoLayout,
                                                       boolean nonIntegrationSearch) {
        VersionEntry result = null;
        char[] wildcardsArr = {'*', '?'};
        // containsAny is false for a null version, so a missing version goes straight to the
        // checks below.
        if (StringUtils.containsAny(version, wildcardsArr)) {
            // if the folders collected actually match the value passed to version param
            String moduleVersion = ModuleInfoUtils.constructModuleVersion(moduleInfo, repoLayout);
            if (!StringUtils.isBlank(moduleVersion)) {
                result = new VersionEntry(moduleVersion, moduleInfo.isIntegration());
                return result;
            }
        }

        if (nonIntegrationSearch) {
            if (!moduleInfo.isIntegration()) {
                result = new VersionEntry(moduleInfo.getBaseRevision(), false);
            } else {
                String integrationVersion = ModuleInfoUtils.constructModuleVersion(moduleInfo, repoLayout);
                if (!StringUtils.isBlank(integrationVersion)) {
                    result = new VersionEntry(integrationVersion, true);
                }
            }
        } else {
            // if it is an integration revision look for matching versions in the found folders
            if (moduleInfo.isIntegration()) {
                String folderName = moduleInfo.getBaseRevision();
                // compare the value of version param and the folder name found for the artifact
                if (StringUtils.contains(version, folderName)) {
                    String integrationVersion = ModuleInfoUtils.constructModuleVersion(moduleInfo, repoLayout);
                    if (!StringUtils.isBlank(integrationVersion)) {
                        result = new VersionEntry(integrationVersion, true);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns true whenever the metadata has a versioning section, even if nothing was added. It
     * returns false when the metadata or its versioning is missing, which makes the caller fall
     * back to a full scan.
     */
    private boolean collectMavenRepoLayoutVersions(RepoPath repoPath, Set<VersionEntry> resultSet,
                                                   RepoLayout repoLayout) throws IOException {
        log.debug("Performing maven specific artifact versions search...");
        Metadata metadata = tryDownloadingMavenMetadata(repoPath);
        if (metadata == null) {
            return false;
        }
        Versioning versioning = metadata.getVersioning();
        if (versioning != null) {
            // With no version requested, every listed version is added, flagged as integration
            // when its name is a snapshot.
            if (StringUtils.isBlank(version)) {
                List<String> versions = versioning.getVersions();
                if (versions != null) {
                    for (String version : versions) {
                        VersionEntry versionEntry = new VersionEntry(version, MavenNaming.isSnapshot(version));
                        resultSet.add(versionEntry);
                    }
                }
            } else {
                char[] wildcardsArr = {'*', '?'};
                // With a pattern, releases are added as listed, while each snapshot's own
                // version-level metadata is fetched so that its unique timestamped versions are
                // reported; repeated values across extensions collapse in the set.
                if (StringUtils.containsAny(version, wildcardsArr)) {
                    List<String> versions = versioning.getVersions();
                    if (versions != null) {
                        for (String currentVersion : versions) {
                            if (MavenNaming.isSnapshot(currentVersion)) {
                                RepoPath versionRepoPath = new RepoPathImpl(repoPath, currentVersion);
                                metadata = tryDownloadingMavenMetadata(versionRepoPath);

                                if (metadata == null) {
                                    // Leaves already added entries in the set and abandons the
                                    // remaining versions; the caller then also runs a full scan.
                                    return false;
                                }

                                versioning = metadata.getVersioning();

                                if (versioning != null) {
                                    List<SnapshotVersion> snapshotVersions = versioning.getSnapshotVersions();
                                    if (snapshotVersions != null) {
                                        for (SnapshotVersion snapshotVersion : snapshotVersions) {
                                            VersionEntry versionEntry = new VersionEntry(snapshotVersion.getVersion(), true);
                                            resultSet.add(versionEntry);
                                        }
                                    }
                                }
                            } else {
                                VersionEntry versionEntry = new VersionEntry(currentVersion, false);
                                resultSet.add(versionEntry);
                            }
                        }
                    }
                } else {
                    // if it is a snapshot version use snapshot tag to extract the most recent unique version info
                    extractLatestSnapshotVersionEntry(resultSet, versioning, version);
                    // An exact version always gets the full scan as well, even when a snapshot
                    // entry was found.
                    resultSet.addAll(collectFullScanRepoLayoutVersions(repoPath, repoLayout));
                }
            }
            return true;
        } else {
            log.debug("Could not find maven versioning tag in repo '{}' for repoPath '{}'",
                    repoPath.getRepoKey(), repoPath.getPath());
            return false;
        }
    }

    /**
     * Adds nothing unless the snapshot tag has a non-blank timestamp and a build number above
     * zero. removeEnd strips only SNAPSHOT, so the dash before it stays and the timestamp joins
     * directly.
     */
    private void extractLatestSnapshotVersionEntry(Set<VersionEntry> resultSet, Versioning versioning, String ver) {
        Snapshot snapshot = versioning.getSnapshot();
        if (snapshot != null) {
            String timestamp = snapshot.getTimestamp();
            int buildNumber = snapshot.getBuildNumber();

            if (!StringUtils.isBlank(timestamp) && buildNumber > 0) {
                // For example, ver "1.0-SNAPSHOT" with timestamp T and build number 3 gives
                // "1.0-T-3".
                // A plain release version such as "1.0" is treated as "1.0-SNAPSHOT".
                String baseVersion = MavenNaming.isSnapshot(ver) ? StringUtils.removeEnd(ver, "SNAPSHOT") : ver + "-";
                String uniqueVersion = baseVersion + timestamp + '-' + buildNumber;
                VersionEntry versionEntry = new VersionEntry(uniqueVersion, true);
                resultSet.add(versionEntry);
            }
        }
    }

    /**
     * Appends /maven-metadata.xml to the path and sends an internal download request with
     * redirects disabled, capturing the body in memory. Any status other than 200, or an
     * IOException, gives null, so the caller cannot tell a missing file from a failed download.
     */
    private Metadata tryDownloadingMavenMetadata(RepoPath repoPath) {
        RepoPath remoteRepoPath = RepoPathFactory.create(repoPath.getRepoKey(), repoPath.getPath() + "/" + "maven-metadata.xml");
        InternalArtifactoryRequest req = InternalRequestFactory.createInternalRequestDisableRedirect(remoteRepoPath);
        InternalCapturingResponse res = new InternalCapturingResponse();
        try {
            downloadService.process(req, res);
            // Because redirects are disabled, a redirect status also counts as no metadata.
            if (res.getStatus() != 200) {
                return null;
            }
            String metadataStr = res.getResultAsString();
            return MavenModelUtils.toMavenMetadata(metadataStr);
        } catch (IOException e) {
            log.warn("Could not download remote maven metadata for repo '{}' and path '{}'", remoteRepoPath.getRepoKey(), remoteRepoPath.getPath());
            return null;
        }
    }
}
