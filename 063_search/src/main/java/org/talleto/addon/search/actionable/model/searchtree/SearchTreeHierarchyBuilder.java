package org.talleto.addon.search.actionable.model.searchtree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talleto.api.context.ContextHelper;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.search.ItemSearchResult;
import org.talleto.api.search.SavedSearchResults;
import org.talleto.fs.FileInfo;
import org.talleto.fs.ItemInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.webapp.actionable.ActionableItem;

/**
 * Builds saved search results from search results, and the tree of folders and files of saved results.
 */
public abstract class SearchTreeHierarchyBuilder {

    private SearchTreeHierarchyBuilder() {
    }

    /**
     * The files of the results under the name. With completeVersion, every file of the folder of each found file
     * (the whole version) is taken too. Folders in the results are skipped.
     */
    public static SavedSearchResults buildFullArtifactsList(String name, List<? extends ItemSearchResult> results,
            boolean completeVersion) {
        Set<FileInfo> files = new LinkedHashSet<>();
        RepositoryService repoService = ContextHelper.get().getRepositoryService();
        for (ItemSearchResult result : results) {
            ItemInfo itemInfo = result.getItemInfo();
            if (!(itemInfo instanceof FileInfo) || itemInfo.isFolder()) {
                continue;
            }
            if (completeVersion && itemInfo.getRepoPath().getParent() != null) {
                for (ItemInfo sibling : repoService.getChildren(itemInfo.getRepoPath().getParent())) {
                    if (sibling instanceof FileInfo && !sibling.isFolder()) {
                        files.add((FileInfo) sibling);
                    }
                }
            } else {
                files.add((FileInfo) itemInfo);
            }
        }
        return new SavedSearchResults(name, new ArrayList<>(files));
    }

    /**
     * The folders and files directly under the path (relative to the repository; "" for the top level) among the
     * results: a folder item for each first path element below it (holding the results under that folder, per
     * repository), then a file item for each result directly in it.
     */
    public static List<ActionableItem> getChildren(SearchActionableItem parent, String parentRelPath,
            List<FileInfo> results, String savedResultsName) {
        String prefix = parentRelPath.isEmpty() ? "" : parentRelPath + "/";
        Map<RepoPath, List<FileInfo>> folders = new LinkedHashMap<>();
        List<ActionableItem> files = new ArrayList<>();
        for (FileInfo result : results) {
            String relPath = result.getRelPath();
            if (!relPath.startsWith(prefix)) {
                continue;
            }
            String rest = relPath.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash < 0) {
                files.add(new FileSearchActionableItem(parent, result, savedResultsName));
            } else {
                RepoPath folder = RepoPathFactory.create(result.getRepoKey(), prefix + rest.substring(0, slash));
                folders.computeIfAbsent(folder, key -> new ArrayList<>()).add(result);
            }
        }
        List<ActionableItem> children = new ArrayList<>();
        for (Map.Entry<RepoPath, List<FileInfo>> folder : folders.entrySet()) {
            children.add(new FolderSearchActionableItem(parent, folder.getKey(), savedResultsName, folder.getValue()));
        }
        children.addAll(files);
        return children;
    }
}
