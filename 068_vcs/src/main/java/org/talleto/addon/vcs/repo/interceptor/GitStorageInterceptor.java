package org.talleto.addon.vcs.repo.interceptor;

import javax.annotation.Nullable;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

/**
 * Knows the VCS cache layout: "org/repo/gitrefs" holds the refs of a Git repository, and its archives are stored
 * under "org/repo/tags/&lt;tag&gt;/file" or "org/repo/branches/&lt;branch&gt;/file".
 */
public class GitStorageInterceptor {

    private static final String TAGS = "tags";
    private static final String BRANCHES = "branches";

    /**
     * The gitrefs file of the Git repository an archive belongs to, or null when the path is not in the layout.
     */
    @Nullable
    public static RepoPath getGitRefsPath(RepoPath archiveRepoPath) {
        String[] elements = archiveRepoPath.getPath().split("/");
        if (elements.length < 5 || !(TAGS.equals(elements[2]) || BRANCHES.equals(elements[2]))) {
            return null;
        }
        return RepoPathFactory.create(archiveRepoPath.getRepoKey(), elements[0] + "/" + elements[1] + "/gitrefs");
    }

    /**
     * Whether the archive path is that of a branch (org/repo/branches/...).
     */
    public static boolean isBranch(String archivePath) {
        String[] elements = archivePath.split("/");
        return elements.length >= 3 && BRANCHES.equals(elements[2]);
    }
}
