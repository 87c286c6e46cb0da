// Stand-in for the server core: the file list of a folder of a virtual repository (its local members' and caches'
// items, the first of a path only), as JSON.
package org.talleto.addon.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.talleto.repo.LocalRepo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.virtual.VirtualRepo;

public class VirtualRepoFileListStreamer extends FileListStreamer {

    public VirtualRepoFileListStreamer(HttpServletResponse response, String requestUrl, RepoPath root,
            boolean recursive, int depth, boolean includeFolders, boolean includeMdTimestamps, boolean includeRoot) {
        super(response, requestUrl, root, recursive, depth, includeFolders, includeRoot);
    }

    @Override
    protected List<String> repositories() {
        List<String> keys = new ArrayList<>();
        VirtualRepo virtual = repositoryService.virtualRepositoryByKey(root.getRepoKey());
        if (virtual != null) {
            for (LocalRepo repo : virtual.getResolvedLocalAndCachedRepos()) {
                keys.add(repo.getKey());
            }
        }
        return keys;
    }
}
