// Stand-in for the server core: the search service as the core's own services see it.
package org.talleto.search;

import org.talleto.api.search.SearchService;

public interface InternalSearchService extends SearchService {

    /**
     * The module versions stored under the path (each file's module by its repository's layout, one result a
     * version).
     */
    default org.talleto.api.search.ItemSearchResults<org.talleto.api.search.deployable.VersionUnitSearchResult>
            searchVersionUnits(org.talleto.api.search.deployable.VersionUnitSearchControls controls) {
        org.talleto.repo.service.InternalRepositoryService repositoryService = org.talleto.api.context.ContextHelper
                .get().beanForType(org.talleto.repo.service.InternalRepositoryService.class);
        org.talleto.repo.RepoPath path = controls.getPathToSearch();
        org.talleto.descriptor.repo.RepoDescriptor repo = repositoryService.repoDescriptorByKey(path.getRepoKey());
        org.talleto.descriptor.repo.RepoLayout layout = repo instanceof org.talleto.descriptor.repo.RepoBaseDescriptor
                ? ((org.talleto.descriptor.repo.RepoBaseDescriptor) repo).getRepoLayout() : null;
        java.util.Map<String, org.talleto.api.search.deployable.VersionUnitSearchResult> units =
                new java.util.LinkedHashMap<>();
        if (layout != null) {
            for (org.talleto.fs.ItemInfo item : repositoryService.getChildrenDeeply(path)) {
                if (!item.isFolder()) {
                    org.talleto.api.module.ModuleInfo module = org.talleto.api.module.ModuleInfoUtils
                            .moduleInfoFromArtifactPath(item.getRelPath(), layout);
                    if (module.isValid()) {
                        units.putIfAbsent(module.getBaseRevision() + ":" + module.getFileIntegrationRevision(),
                                new org.talleto.api.search.deployable.VersionUnitSearchResult(
                                        new org.talleto.api.search.deployable.VersionUnit(module)));
                    }
                }
            }
        }
        return new org.talleto.api.search.ItemSearchResults<>(new java.util.ArrayList<>(units.values()), units.size());
    }

    /**
     * The paths (repo:path) of the files whose path matches the pattern "repo-key:ant/path/pattern" (the key may be
     * "*" for all the local repositories and caches).
     */
    default java.util.Set<String> searchArtifactsByPattern(String pattern) {
        int colon = pattern.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("Pattern must start with a repository key followed by ':'");
        }
        String repoKey = pattern.substring(0, colon);
        String pathPattern = pattern.substring(colon + 1);
        org.talleto.repo.service.InternalRepositoryService repositoryService = org.talleto.api.context.ContextHelper
                .get().beanForType(org.talleto.repo.service.InternalRepositoryService.class);
        java.util.Set<String> results = new java.util.TreeSet<>();
        for (org.talleto.descriptor.repo.RepoDescriptor repo : repositoryService.getAllRepoDescriptors()) {
            if (repo instanceof org.talleto.descriptor.repo.LocalRepoDescriptor
                    && ("*".equals(repoKey) || repo.getKey().equals(repoKey))) {
                for (org.talleto.fs.ItemInfo item : repositoryService.getChildrenDeeply(
                        org.talleto.repo.RepoPathFactory.create(repo.getKey(), ""))) {
                    if (!item.isFolder() && org.jalrenor.common.PathMatcher.matches(pathPattern, item.getRelPath())) {
                        results.add(repo.getKey() + ":" + item.getRelPath());
                    }
                }
            }
        }
        return results;
    }
}
