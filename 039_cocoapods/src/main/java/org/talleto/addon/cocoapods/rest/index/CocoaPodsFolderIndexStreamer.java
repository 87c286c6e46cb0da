/*
 * Streams a repository's stored CocoaPods index. writeEntries walks the item tree under the
 * repository's .specs folder depth-first and reads each file's text. Each text goes through the
 * inherited modifySource and is then added to the tar.gz archive that the base class opened in
 * go(). Download URLs follow the local-repository rule, which prefers the pod's name and version
 * over its git coordinates. A failing file is logged and skipped, except for stream-closure
 * errors, which are rethrown and stop the whole walk.
 */
package org.talleto.addon.cocoapods.rest.index;

import java.io.IOException;

import org.talleto.api.context.ContextHelper;
import org.talleto.fs.FileInfo;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;
import org.talleto.storage.fs.tree.ItemNode;
import org.talleto.storage.fs.tree.ItemTree;
import org.talleto.storage.fs.tree.TreeBrowsingCriteriaBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CocoaPodsFolderIndexStreamer extends CocoaPodsIndexStreamer {

    private static final Logger log = LoggerFactory.getLogger(CocoaPodsFolderIndexStreamer.class);

    public CocoaPodsFolderIndexStreamer(String baseUrl, String repoKey) {
        this.baseUrl = baseUrl;
        this.repoKey = repoKey;
    }

    @Override
    protected void writeEntries() throws IOException {
        // The tree is limited to the repository's .specs folder and is browsed with the
        // repository's include/exclude rules and security checks, without caching children.
        RepoPath indexRoot = RepoPathFactory.create(repoKey, ".specs");
        ItemTree tree = new ItemTree(indexRoot,
                new TreeBrowsingCriteriaBuilder().applyRepoIncludeExclude().applySecurity().cacheChildren(false).build());
        ItemNode rootNode = tree.getRootNode();
        writeRecursive(rootNode);
    }

    @Override
    protected String getDownloadUrl() {
        return PodsIndexStreamerUtils.getPodLocalRepoDownloadUrl(baseUrl, repoKey, dummy);
    }

    private void writeRecursive(ItemNode currentNode) throws IOException {
        if (currentNode.isFolder()) {
            for (ItemNode child : currentNode.getChildren()) {
                writeRecursive(child);
            }
        } else {
            // Every non-folder node is treated as a file; entryName is its path inside the
            // repository, which writeEntry later remaps under Specs.
            FileInfo fileInfo = (FileInfo) currentNode.getItemInfo();
            String entryName = fileInfo.getRepoPath().getPath();
            try {
                String modifiedPodspec = getModifiedEntry(fileInfo.getRepoPath());
                writeEntry(modifiedPodspec, entryName);
            } catch (Exception e) {
                String msg = e.getMessage() != null ? e.getMessage() : "";
                // These messages point to the archive or pipe being closed, so they are rethrown
                // to end the walk; any other failure only drops this one file.
                if ((msg.contains("closed at") && msg.contains("header were written")) || msg.contains("Pipe closed")) {
                    throw e;
                }
                log.error("Error while streaming CocoaPods index entry '{}' on repo {}: {}", entryName, repoKey, msg);
                log.debug("Error while streaming CocoaPods index entry '" + entryName + " on repo {}:", repoKey, e);
            }
        }
    }

    private String getModifiedEntry(RepoPath fileRepoPath) throws IOException {
        String podspecContent = ContextHelper.get().getRepositoryService().getStringContent(fileRepoPath);
        return modifySource(fileRepoPath.getPath(), podspecContent);
    }
}
