// Stand-in for the server core: a repository (local, cache, remote or virtual).
package org.talleto.repo;

import org.talleto.descriptor.repo.RepoDescriptor;

public interface Repo {

    String getKey();

    RepoDescriptor getDescriptor();
}
