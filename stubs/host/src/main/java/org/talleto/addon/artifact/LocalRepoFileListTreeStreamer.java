// Stand-in for the server core: the file list of a folder of a local repository or cache, as JSON.
package org.talleto.addon.artifact;

import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.talleto.repo.RepoPath;

public class LocalRepoFileListTreeStreamer extends FileListStreamer {

    public LocalRepoFileListTreeStreamer(HttpServletResponse response, String requestUrl, RepoPath root,
            boolean recursive, int depth, boolean includeFolders, boolean includeMdTimestamps,
            boolean includeStatsTimestamps, boolean includeRoot) {
        super(response, requestUrl, root, recursive, depth, includeFolders, includeRoot);
    }

    @Override
    protected List<String> repositories() {
        return Collections.singletonList(root.getRepoKey());
    }
}
