// Stand-in for the server core: what is known of a repository resource (a stored file's info).
package org.talleto.resource;

import org.talleto.repo.RepoPath;

public interface RepoResourceInfo {

    RepoPath getRepoPath();
}
