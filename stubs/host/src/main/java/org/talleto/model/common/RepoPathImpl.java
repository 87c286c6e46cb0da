// Stand-in for the server core: the value class behind RepoPath.
package org.talleto.model.common;

import org.talleto.repo.RepoPath;

import java.util.Objects;

public class RepoPathImpl implements RepoPath {

    private final String repoKey;
    private final String path;

    private final boolean folder;

    public RepoPathImpl(String repoKey, String path) {
        this(repoKey, path, false);
    }

    public RepoPathImpl(String repoKey, String path, boolean folder) {
        this.repoKey = repoKey;
        this.path = trim(path);
        this.folder = folder || this.path.isEmpty() || (path != null && path.endsWith("/"));
    }

    /**
     * The path relative to a parent folder ("" keeps the parent).
     */
    public RepoPathImpl(RepoPath parent, String relPath) {
        this(parent.getRepoKey(), parent.isRoot() ? relPath : parent.getPath() + "/" + relPath,
                relPath.endsWith("/"));
    }

    private static String trim(String path) {
        if (path == null) {
            return "";
        }
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    @Override
    public String getRepoKey() {
        return repoKey;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    @Override
    public RepoPath getParent() {
        if (isRoot()) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return new RepoPathImpl(repoKey, slash < 0 ? "" : path.substring(0, slash), true);
    }

    @Override
    public boolean isRoot() {
        return path.isEmpty();
    }

    @Override
    public String toPath() {
        return path.isEmpty() ? repoKey + "/" : repoKey + "/" + path;
    }

    @Override
    public String getId() {
        return repoKey + REPO_PATH_SEP + path;
    }

    @Override
    public boolean isFile() {
        return !folder;
    }

    @Override
    public boolean isFolder() {
        return folder;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RepoPath)) {
            return false;
        }
        RepoPath other = (RepoPath) o;
        return Objects.equals(repoKey, other.getRepoKey()) && Objects.equals(path, other.getPath());
    }

    @Override
    public int hashCode() {
        return Objects.hash(repoKey, path);
    }

    @Override
    public String toString() {
        return repoKey + REPO_PATH_SEP + path;
    }
}
