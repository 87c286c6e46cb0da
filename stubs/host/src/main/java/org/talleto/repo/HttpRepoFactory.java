// Stand-in for the server core: makes the remote repositories of one package type.
package org.talleto.repo;

import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.descriptor.repo.RepoType;

public interface HttpRepoFactory {

    HttpRepo build(HttpRepoDescriptor repoDescriptor, boolean offlineMode, RemoteRepo oldRemoteRepo);

    RepoType getRepoType();
}
