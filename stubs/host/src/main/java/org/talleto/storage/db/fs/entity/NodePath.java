// Stand-in for the server core: the path of a stored item as its node row keeps it (repository, folder, name).
package org.talleto.storage.db.fs.entity;

import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public class NodePath {

    private final String repo;
    private final String path;
    private final String name;

    public NodePath(String repo, String path, String name) {
        this.repo = repo;
        this.path = path;
        this.name = name;
    }

    public static NodePath fromRepoPath(RepoPath repoPath) {
        RepoPath parent = repoPath.getParent();
        return new NodePath(repoPath.getRepoKey(), parent == null ? "" : parent.getPath(), repoPath.getName());
    }

    public String getRepo() {
        return repo;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public RepoPath toRepoPath() {
        return RepoPathFactory.create(repo, path.isEmpty() ? name : path + "/" + name);
    }
}
