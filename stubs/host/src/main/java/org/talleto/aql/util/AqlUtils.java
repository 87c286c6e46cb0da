// Stand-in for the server core: helpers over item query rows.
package org.talleto.aql.util;

import org.talleto.aql.result.rows.AqlItem;
import org.talleto.repo.RepoPath;
import org.talleto.repo.RepoPathFactory;

public abstract class AqlUtils {

    public static RepoPath fromAql(AqlItem item) {
        String folder = item.getPath();
        String path = folder == null || ".".equals(folder) || folder.isEmpty() ? item.getName()
                : folder + "/" + item.getName();
        return RepoPathFactory.create(item.getRepo(), path);
    }

    public static RepoPath fromAql(String repo, String path, String name) {
        return org.talleto.repo.RepoPathFactory.create(repo, ".".equals(path) || path == null || path.isEmpty() ? name
                : path + "/" + name);
    }
}
