/*
 * Binds request execution to an HTTP repository. The repository is passed to the base class as its
 * HTTP client and is also kept here to fetch item info for a path. close does nothing, so closing
 * this executor leaves the repository untouched.
 */
package org.talleto.addon.replication.core.context;

import java.io.IOException;

import org.talleto.fs.RepoResource;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RepoPath;
import org.talleto.request.NullRequestContext;

public class RemoteReplicationRequestExecutor extends RemoteRequestExecutor {
    private final HttpRepo repo;

    public RemoteReplicationRequestExecutor(HttpRepo repo) {
        super(repo);
        this.repo = repo;
    }

    public RepoResource getRemoteInfo(RepoPath path) {
        return repo.retrieveInfo(path.getPath(), false, new NullRequestContext(path));
    }

    @Override
    public void close() throws IOException {

    }
}
