// Stand-in for the server core: what is known of a resource (stored or remote) before it is read.
package org.talleto.fs;

import org.talleto.repo.RepoPath;

public interface RepoResourceInfo {

    RepoPath getRepoPath();

    String getName();

    long getSize();

    long getLastModified();

    String getSha1();

    String getMd5();
}
