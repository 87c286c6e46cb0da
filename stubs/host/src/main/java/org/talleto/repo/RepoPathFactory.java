// Stand-in for the server core: creates repository paths.
package org.talleto.repo;

import org.apache.commons.lang.StringUtils;

import java.util.Objects;

public abstract class RepoPathFactory {

    public static RepoPath create(String repoKey, String path) {
        return new RepoPathImpl(repoKey, path, false);
    }

    public static RepoPath create(String repoKey, String path, boolean folder) {
        return new RepoPathImpl(repoKey, path, folder);
    }

    /**
     * From "repoKey/path" or "repoKey:path".
     */
    public static RepoPath create(String rpp) {
        String s = StringUtils.stripStart(rpp.replace('\\', '/'), "/");
        int colon = s.indexOf(RepoPath.REPO_PATH_SEP);
        int slash = s.indexOf('/');
        int sep = colon >= 0 && (slash < 0 || colon < slash) ? colon : slash;
        if (sep < 0) {
            return repoRootPath(s);
        }
        return create(s.substring(0, sep), s.substring(sep + 1));
    }

    public static RepoPath repoRootPath(String repoKey) {
        return new RepoPathImpl(repoKey, "", true);
    }

    private static final class RepoPathImpl implements RepoPath {
        private final String repoKey;
        private final String path;
        private final boolean folder;

        private RepoPathImpl(String repoKey, String path, boolean folder) {
            this.repoKey = repoKey;
            String p = path == null ? "" : path.replace('\\', '/');
            this.path = StringUtils.strip(p, "/");
            this.folder = folder || this.path.isEmpty() || p.endsWith("/");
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
        public String getId() {
            return repoKey + REPO_PATH_SEP + path;
        }

        @Override
        public String toPath() {
            return path.isEmpty() ? repoKey + "/" : repoKey + "/" + path;
        }

        @Override
        public String getName() {
            return path.substring(path.lastIndexOf('/') + 1);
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
            return getId();
        }
    }
}
