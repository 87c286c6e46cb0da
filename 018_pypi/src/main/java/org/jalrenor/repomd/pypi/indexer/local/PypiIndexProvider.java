package org.jalrenor.repomd.pypi.indexer.local;

import java.io.IOException;

import javax.annotation.Nullable;

import org.jalrenor.repomd.Repo;
import org.jalrenor.repomd.pypi.indexer.PypiSimpleIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The simple index pages of a repository: the repository page, a distribution page and a release page.
 */
public abstract class PypiIndexProvider {
    private static final Logger log = LoggerFactory.getLogger(PypiIndexProvider.class);

    @Nullable
    public abstract PypiSimpleIndex getRepoIndex(Repo repo) throws IOException;

    @Nullable
    public abstract PypiSimpleIndex getDistribution(Repo repo, String name);

    @Nullable
    public abstract PypiSimpleIndex getRelease(Repo repo, String name, String version);

    /**
     * The page of the path: no element is the repository page, one the distribution's page, two (name and version)
     * the release page. Null when there is none, or the repository page cannot be read.
     */
    @Nullable
    public PypiSimpleIndex get(Repo repo, String... path) {
        if (path == null || path.length == 0) {
            try {
                return getRepoIndex(repo);
            } catch (IOException e) {
                log.warn("Cannot read the PyPI index of {}: {}", repo.getId(), e.getMessage());
                return null;
            }
        }
        if (path.length == 1) {
            return getDistribution(repo, path[0]);
        }
        return getRelease(repo, path[0], path[1]);
    }
}
